/*
 * FonixPublic rejects more than 64 distinct mappings when combining memory-file maps.
 */
package com.telbelia.voicein.android;

public interface FonixPublicConstants {
    public final static int FNX_MF_MAXFILES = 64;
}
