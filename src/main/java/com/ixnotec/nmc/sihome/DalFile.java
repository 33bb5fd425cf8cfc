/*
 * Answers storage and path queries for native code. Drive space is reported in KB through StatFs,
 * with a df command as fallback. Byte counts come from the data directory and from external
 * storage. Application directory paths are derived from the SIHome passed to the constructor. The
 * constructor runs native init before keeping that SIHome, which both path methods read.
 */
package com.ixnotec.nmc.sihome;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class DalFile
{
    /**
     * Source of the application path; set once by the constructor.
     */
    SIHome m_sihome;

	 public native void CPPdeinit();
	 public native boolean CPPinit(); 

	 public  DalFile(SIHome sihome)
	 {
	   CPPinit();
	   m_sihome = sihome;
	 }

   /**
    * Get the available and total drive space information 
    * @param Drive
    *    drive name
    * @return int[]
    *    return available, total KB 
    */
   public int[] JNI_DAL_DriveSpace( String Drive )
   {
      SiLog.enter("JNI_DAL_DriveSpace");
      // An empty drive name selects the data directory, so a caller can pass "" for the default
      // drive.
      if ( Drive.equals("") )
      {
          Drive = Environment.getDataDirectory().getPath();
      }

      // Index 0 holds available KB and index 1 total KB; both stay 0 if the StatFs call throws.
      int result[] = new int[2];

      try
      {
          StatFs stat = new StatFs(Drive);

          int blockSize = stat.getBlockSize();
          result[0] = stat.getAvailableBlocks();
          result[1] = stat.getBlockCount();

          // Block counts become KB by multiplying by whole kilobytes per block: 4096-byte blocks
          // give 4, so 100 available blocks report 400 KB.
          result[0] = (result[0] * (blockSize/1024));
          result[1] = (result[1] * (blockSize/1024));
      }
      catch ( Exception e )
      {
          e.printStackTrace();
      }

      if ( (result[0] == 0) && (result[1] == 0) )
      {
         // Something went wrong trying to get the drive space from the StatFs 
         // object. Lets try another method.
         SiLog.w("DALFile::JNI_DAL_DriveSpace >>> Unable to get drive space from StatFs " +
        		 "object, trying the command line ... ");
         try
         {
            // Runs df on the same path and reads its standard output line by line.
            String strCmd = "df " + Drive;
            Process p = Runtime.getRuntime().exec( strCmd );
            BufferedReader input =
               new BufferedReader( 
                  new InputStreamReader(p.getInputStream()), strCmd.length());
            if ( input != null )
            {
               String line;
               int [] iValues = new int[2];
               int    iFirst = 0;
               int    iLast  = 0;
               while ((line = input.readLine()) != null)
               {
                  // Only the first non-empty line is parsed. For a line such as /data: 2048K
                  // total, 1024K used, 1024K available, total is the text between ": " and "K
                  // total" (2048) and available is the text between "used, " and "K available"
                  // (1024).
                  if ( line.length() > 0 )
                  {
                     iFirst = line.indexOf(": ");
                     iLast  = line.indexOf("K total");
                     // A line without these markers makes indexOf return -1, so substring or the
                     // integer parse throws, and the catch below turns that into zeros.
                     iValues[0] = Integer.valueOf( 
                                        line.substring( iFirst + (": ".length()), 
                                                 iLast) );

                     iFirst = line.indexOf("used, ");
                     iLast  = line.indexOf("K available");
                     iValues[1] = Integer.valueOf( 
                                        line.substring( iFirst + ("used, ".length()), 
                                                 iLast) );

                     // Swapped into the available-then-total order used by the StatFs path before
                     // returning early.
                     result[0] = iValues[1];
                     result[1] = iValues[0];
                     input.close();
                     return result;
                  }
                  else
                  {
                     result[0] = 0; 
                     result[1] = 0;
                  }
               }
       
               input.close();
            }
            else
            {
               result[0] = 0; 
               result[1] = 0;
            }
         }
         catch ( Exception err )
         {
            SiLog.e("ERROR!!! " + err);
            result[0] = 0; 
            result[1] = 0;
         }
      }

      // Zeros reach the caller when both StatFs and df fail, or when df prints only empty lines.
      return result;
   }

   public static boolean externalMemoryAvailable() {
       return Environment.getExternalStorageState().equals(
               Environment.MEDIA_MOUNTED);
   }

   /**
    * Unlike JNI_DAL_DriveSpace, these helpers return bytes as a long rather than KB.
    */
   public static long getAvailableInternalMemorySize() {
       File path = Environment.getDataDirectory();
       StatFs stat = new StatFs(path.getPath());
       long blockSize = stat.getBlockSize();
       long availableBlocks = stat.getAvailableBlocks();
       return availableBlocks * blockSize;
   }

   public static long getTotalInternalMemorySize() {
       File path = Environment.getDataDirectory();
       StatFs stat = new StatFs(path.getPath());
       long blockSize = stat.getBlockSize();
       long totalBlocks = stat.getBlockCount();
       return totalBlocks * blockSize;
   }

   public static long getAvailableExternalMemorySize() {
       // When external storage is not mounted, 0 is returned without querying StatFs.
       if (externalMemoryAvailable()) {
           File path = Environment.getExternalStorageDirectory();
           StatFs stat = new StatFs(path.getPath());
           long blockSize = stat.getBlockSize();
           long availableBlocks = stat.getAvailableBlocks();
           return availableBlocks * blockSize;
       } else {
           return 0;
       }
   }

   public static long getTotalExternalMemorySize() {
       if (externalMemoryAvailable()) {
           File path = Environment.getExternalStorageDirectory();
           StatFs stat = new StatFs(path.getPath());
           long blockSize = stat.getBlockSize();
           long totalBlocks = stat.getBlockCount();
           return totalBlocks * blockSize;
       } else {
           return 0;
       }
   }


	public String JNI_GetSNAPinApplicationPath() 
	{
	   SiLog.enter("JNI_GetSNAPinApplicationPath");
	
	   String appPath =SIHome.getAbsolutePath(m_sihome);
	
	   SiLog.d("Value of appPath " +  appPath);
	   SiLog.exit("JNI_GetSNAPinApplicationPath");
	   return appPath;
	}
	
	public String JNI_GetSNAPinDefaultPath() 
	{
	   SiLog.enter("JNI_GetSNAPinDefaultPath");
	
	   // The default path is the application path with the mo subdirectory appended.
	   String defaultPath = SIHome.getAbsolutePath(m_sihome) + "/mo";
	
	   SiLog.d("Value of default Path " + defaultPath);
	   SiLog.exit("JNI_GetSNAPinDefaultPath");
	   return defaultPath;
	}
}
