/*
 * Has no members of its own; it only inherits FonixErrorConstants' codes.
 */
package com.telbelia.voicein.android;

public class FonixError
  implements FonixErrorConstants
{
}
