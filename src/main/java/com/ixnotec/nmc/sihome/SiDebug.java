/*
 * Static debug helpers. They copy a directory tree between external storage and the app root on a
 * background thread, log a memory report, and start method tracing. The report and the tracing
 * only run when their static flags are set. The flags are read when the call happens, so the
 * enable method has to run before dumpStats or startMethodTracing for it to have any effect.
 * dumpStats adds the allocation section only if both the stats flag and the alloc flag are on.
 */
package com.ixnotec.nmc.sihome;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SiDebug {
	// turn on/off the ability to mass-copy files from and to the external storage
	static final boolean SDCARD_DEBUGGING_ENABLED = false;
	
	// sdcard path
	static final String SDCARD_PATH = "/nmc";
	
	// relative path for mocap files
	static final String MO_RELATIVE_PATH = "mo";
	
	// turn on/off method tracing for debug (generate debug_nmc_j_trace files inside the log folder)
	static boolean m_bMethodTracingEnabled  		= false;

	// turn on/off dumping stats (to track memory issues)
	static boolean m_bDumpStatsEnabled 				= false;
		
	// dump allocation stats on dumpstats()
	static boolean m_bDumpAllocStatsEnabled 		= false;
	
	static final String METHOD_TRACE_FILE 			= "debug_nmc_j_trace";


	/**
	 * Starts true; disableHideFunctionality can only turn it off, and nothing in this class turns
	 * it back on.
	 */
	static boolean hideFunctionalityEnabled = true;
	public static void disableHideFunctionality() {
		hideFunctionalityEnabled = false;
	}

	public static void enableDumpAllocStats() {
		m_bDumpAllocStatsEnabled = true;
	}
	
	public static void disableDumpAllocStats() {
		m_bDumpAllocStatsEnabled = false;
	}
	
	public static void enableDumpStats() {
		m_bDumpStatsEnabled = true;
	}
	
	public static void disableDumpStats() {
		m_bDumpStatsEnabled = false;
	}
	
	public static void enableMethodTracing() {
		m_bMethodTracingEnabled = true;
	}
	
	public static void disableMethodTracing() {
		m_bMethodTracingEnabled = false;
	}
	
	/**
	 * Copy the files from the sdcard folder to the project folder
	 * @param context
	 */
	public static void copyToAppRoot(final Context context) {
		// The copy runs on a new thread, so this method returns before the copy finishes and the
		// caller is not blocked by file I/O; an IOException is only printed.
		new Thread(){
			@Override
			public void run() {
		    	try {
		    		File src = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/nmc_ext/src");
		    		File dst = new File(SIHome.getAbsolutePath(context));
		    		copyDirectory(src, dst);
		    	} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Copy the project files from the project folder to the sdcard folder
	 * @param context
	 */
	public static void copyFromAppRoot(final Context context) {
		new Thread(){
			@Override
			public void run() {
		    	try {
		    		File src = new File(SIHome.getAbsolutePath(context));
		    		// The two directions use different external folders, src for copying in and
		    		// dst for copying out, so copyFromAppRoot never writes into the folder
		    		// copyToAppRoot reads.
		    		File dst = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/nmc_ext/dst");
		    		copyDirectory(src, dst);
		    	} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/*
	 * A simple file copy method for moving files between the sdcard and the project folder. 
	 */
	private static void copyFile(File src, File dst)
			throws IOException, FileNotFoundException {
		// Logs each single file copy, so the log shows the whole tree walk one file at a time.
		SiLog.d("copyFile "+src.getAbsolutePath()+" "+dst.getAbsolutePath());
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
		
			// Copies in 2048-byte chunks until read returns -1 at end of file; a 5000-byte file is
			// written as 2048, 2048 and then 904 bytes.
			byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}
	
	/*
	 * A simple directory copy method for moving project files between the sdcard and the project folder. 
	 */
	public static int copyDirectory(File srcDir, File dstDir) throws IOException {
		SiLog.d("copyDirectory "+srcDir.getAbsolutePath()+" "+dstDir.getAbsolutePath());
		
		// Recursion: a directory is created at the destination and each child is copied the same
		// way; anything that is not a directory is copied as a single file.
		if (srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				// mkdir creates only one level; the recursion handles a parent before its
				// children, so each parent already exists when a child directory is made.
				dstDir.mkdir();
			}
 
			String[] children = srcDir.list();
			System.out.println(children.length);
			for (int i = 0; i < children.length; i++) {
				// Source and destination children use the same name, so the destination mirrors
				// the source layout.
				copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
			}
		} else {
			// Any exception from one file is logged and swallowed, so the walk goes on with the
			// remaining siblings.
			try {
				copyFile(srcDir, dstDir);
			} catch (Exception e) {
				SiLog.e("copyDirectory"+e.getMessage());
			}
		}
		// Returns 1 in every case, whether or not files failed to copy.
		return 1;
	}
	
	/**
	 * Method to check the consumed memory from the system at certain points.
	 * Enabling this will add some overhead to the code.
	 * This method can be placed, for example, on the onPause / onStop / onResume / onStart of the activities
	 * or anywhere else in the code where memory spikes could occur.
	 */
	public static void dumpStats(String logMsg) {
		
		// With the flag off the whole report is skipped, so the extra Debug and ActivityManager
		// calls only cost time when dumping is on.
		if( m_bDumpStatsEnabled ) {
			// The report is built as one string and logged with a single SiLog.d call at the end.
			String stats = "\n" + logMsg + "\n";		
			// alloc stats
			if( m_bDumpAllocStatsEnabled) {
				stats = stats + "Alloc Stats Dump\n";
				stats = stats + "================================\n";
				stats = stats + "	GlobalAllocCount:            " + Debug.getGlobalAllocCount() + "\n";
				stats = stats + "	getGlobalAllocSize:          " + Debug.getGlobalAllocSize() + "\n";
				stats = stats + "	getGlobalExternalAllocCount: " + Debug.getGlobalExternalAllocCount() + "\n";
				stats = stats + "	getGlobalExternalAllocSize:  " + Debug.getGlobalExternalAllocSize() + "\n";
				stats = stats + "	getGlobalExternalFreedCount: " + Debug.getGlobalExternalFreedCount() + "\n";
				stats = stats + "	getGlobalExternalFreedSize:  " + Debug.getGlobalExternalFreedSize() + "\n";
				stats = stats + "	getNativeHeapAllocatedSize:  " + Debug.getNativeHeapAllocatedSize() + "\n";
				stats = stats + "	getNativeHeapFreeSize:       " + Debug.getNativeHeapFreeSize() + "\n";
				stats = stats + "	getNativeHeapSize:           " + Debug.getNativeHeapSize() + "\n";
			}
			
			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);
			// allocation stats
			int totalPss = 0;			
			int totalPrivateDirty = 0;
			int totalSharedDirty = 0;
			if( memoryInfo != null) {
				// Each total adds the dalvik, native and other parts; for example, Pss values of
				// 4000, 2500 and 1000 kB give a totalPss of 7500.
				totalPrivateDirty = memoryInfo.dalvikPrivateDirty + memoryInfo.nativePrivateDirty + memoryInfo.otherPrivateDirty;
				totalPss = memoryInfo.dalvikPss + memoryInfo.nativePss + memoryInfo.otherPss;
				totalSharedDirty = memoryInfo.dalvikSharedDirty + memoryInfo.nativeSharedDirty + memoryInfo.otherSharedDirty;
				stats = stats + "Debug.MemoryInfo\n";
				stats = stats + "================================\n";
				stats = stats + "	dalvikPrivateDirty:      " + memoryInfo.dalvikPrivateDirty + "\n";
				stats = stats + "	dalvikPss:               " + memoryInfo.dalvikPss + "\n";
				stats = stats + "	dalvikSharedDirty:       " + memoryInfo.dalvikSharedDirty + "\n";
				stats = stats + "	nativePrivateDirty:      " + memoryInfo.nativePrivateDirty + "\n";
				stats = stats + "	nativePss:               " + memoryInfo.nativePss + "\n";
				stats = stats + "	nativeSharedDirty:       " + memoryInfo.nativeSharedDirty + "\n";
				stats = stats + "	otherPrivateDirty:       " + memoryInfo.otherPrivateDirty + "\n";
				stats = stats + "	otherPss:                " + memoryInfo.otherPss + "\n";
				stats = stats + "	otherSharedDirty:        " + memoryInfo.otherSharedDirty + "\n";
				stats = stats + "	totalPss:				["+totalPss+"]\n";
				stats = stats + "	totalPrivateDirty:		" + totalPrivateDirty + "\n";
				stats = stats + "	totalSharedDirty:		" + totalSharedDirty + "\n";
			}
			
			// memory stats
			try {
				// SiActivity.getInstance can throw SiActivityException; catching it drops only
				// this section, and the rest of the report is still logged.
				ActivityManager activityManager = (ActivityManager) SiActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(mi);
				if( mi != null) {
					stats = stats + "ActivityManager.MemoryInfo\n";
					stats = stats + "================================\n";
					stats = stats + "	availMem:		" + mi.availMem + "\n";
					stats = stats + "	threshold:		" + mi.threshold + "\n";
					stats = stats + "	lowMemory:		" + mi.lowMemory + "\n";
				}
			} catch (SiActivityException e) {
				e.printStackTrace();
			}			
			
			// output
			stats = stats + "================================\n";
			// The closing separator is added just before the single log call.
			SiLog.d(stats);
			
		}
	}
	
	/**
	 * This method can be used to start tracing. The trace is dumped to the log folder as debug_nmc_j_trace
	 */
	public static void startMethodTracing(Context context) {
		if( m_bMethodTracingEnabled ) {
			// The trace file goes to the log folder under a fixed name; Debug.startMethodTracing
			// appends .trace when the name has no extension.
			Debug.startMethodTracing(SiLog.getLogPath()+"/"+METHOD_TRACE_FILE);
		}
	}	
}
