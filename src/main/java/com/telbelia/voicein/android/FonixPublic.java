package com.telbelia.voicein.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class contains JNI declarations related to Memory Mapped files.
 */
public class FonixPublic
   implements FonixPublicConstants {
   /**
    * Register the mapped file in a global list of mapped files.
    * @param pDataAddress the data address to be registered.
    * @return true if the registration succeeds, otherwise false.
    * @exception NullPointerException if the argument is null.
    */
   public static boolean memFileRegister(ByteBuffer pDataAddress) {
      // Null is rejected here before the native call, whereas memFileUnregister silently ignores
      // null.
      if(pDataAddress == null){
         throw new NullPointerException("combined map is null");
      }
      return(FonixPublicJNI.memFileRegister(pDataAddress));
   }

   /**
    * Unregister the mapped file from the global list of mapped files.
    * @param pDataAddress the data address to be unregistered.
    */
   public static void memFileUnregister(ByteBuffer pDataAddress) {
      if(pDataAddress != null)
         FonixPublicJNI.memFileUnregister(pDataAddress);
   }

   /**
    * A mapping is kept only if it has non-null data and a non-null, non-empty name. Others are
    * dropped without error.
    */
   private static boolean validCombineMapping(FnxMemFileMapping mapping){
      boolean valid = true;
      if( mapping == null )
          valid = false;
      else if( mapping.getData() == null )
          valid = false;
      else if( mapping.getName() == null || mapping.getName().isEmpty())
          valid = false;

      return valid;
   }
   private static FnxMemFileMapping [] getMapping(ArrayList<FnxMemFileMapping> mapCollection){

      // These limits are checked after filtering and de-duplication. For example, 70 entries with
      // 10 invalid or repeated leave 60 and pass. If every entry is invalid, the call throws "No
      // memfiles to map".
      if( mapCollection.isEmpty())
         throw new IllegalArgumentException("No memfiles to map");
      else if( mapCollection.size() > FNX_MF_MAXFILES )
         throw new IllegalArgumentException("map size exceeds FNX_MF_MAXFILES");

      return mapCollection.toArray(new FnxMemFileMapping[mapCollection.size()]);
   }
   /**
    * Creates a combined memory map with in-process memfiles.
    * @param maps FnxMemFileMapping array representing memory mapped file mapping.
    * @return a ByteBuffer representing the combined map
    */
   public static ByteBuffer combineMemFileMaps( FnxMemFileMapping[][] maps ){

      if( maps == null )
         throw new NullPointerException("mapping arrays are null");

      // The capacity is only a starting size, not a limit. The 64-file limit is enforced in
      // getMapping.
      ArrayList<FnxMemFileMapping> mapCollection = new ArrayList<FnxMemFileMapping>(FNX_MF_MAXFILES);
      // A null inner array makes this loop throw NullPointerException, while null elements inside
      // an array are merely skipped.
      for (FnxMemFileMapping[] mapping : maps) {
         for (FnxMemFileMapping map : mapping) {
            // contains uses equals(), so repeats are dropped and each first occurrence keeps its
            // position.
            if( validCombineMapping(map) && !mapCollection.contains(map) )
               mapCollection.add(map);
         }
      }

      return FonixPublicJNI.combineMemFileMaps( getMapping(mapCollection) );
   }

   /**
    * Creates a combined memory map with in-process memfiles.
    * @param mapping FnxMemFileMapping array representing memory mapped file mapping.
    * @return a ByteBuffer representing the combined map
    */
   public static ByteBuffer combineMemFileMaps( FnxMemFileMapping[] mapping ){

      if( mapping == null )
         throw new NullPointerException("mapping array is null");

      ArrayList<FnxMemFileMapping> mapCollection = new ArrayList<FnxMemFileMapping>(FNX_MF_MAXFILES);
      for (FnxMemFileMapping map : mapping) {

         if( validCombineMapping(map) && !mapCollection.contains(map) )
            mapCollection.add(map);
      }

      return FonixPublicJNI.combineMemFileMaps( getMapping(mapCollection) );
   }

   /**
    * Creates a combined memory map with in-process memfiles.
    * @param mapping FnxMemFileMapping Collection representing memory mapped file mapping.
    * @return a ByteBuffer representing the combined map
    */
   public static ByteBuffer combineMemFileMaps( Collection<FnxMemFileMapping> mapping ){

      if( mapping == null )
         throw new NullPointerException("mapping collection is null");

      ArrayList<FnxMemFileMapping> mapCollection = new ArrayList<FnxMemFileMapping>(FNX_MF_MAXFILES);
      for (FnxMemFileMapping map : mapping) {
         if( validCombineMapping(map) && !mapCollection.contains(map) )
            mapCollection.add(map);
      }

      return FonixPublicJNI.combineMemFileMaps( getMapping(mapCollection) );
   }
}
