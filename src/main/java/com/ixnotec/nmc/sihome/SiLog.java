/*
 * Static logging wrapper that sends messages to the Android log with a tag and the milliseconds
 * elapsed since startTime, and optionally appends them to a file. Each level method writes only
 * when its bit is set in logFilter and logEnabled is true, while trace depends on traceEnabled
 * alone. init resets the clock, applies the property overrides read through UserOverrider, and
 * opens the Java log file only if file logging is on at that moment. File output goes through the
 * shared writer bout, so nothing reaches a file until init has opened it.
 */
package com.ixnotec.nmc.sihome;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.ixnotec.nmc.sihome.debug.HexDump;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging wrapper
 *
 */
public final class SiLog {

	// Public log levels
	public final static int None    = 0;
	/**
	 * Each level is its own bit so logFilter can combine them; for example Error | Warning is 8 |
	 * 4 = 12, and all five together make 31.
	 */
	public final static int Debug   = 1 << 0;
	public final static int Info    = 1 << 1;
	public final static int Warning = 1 << 2;
	public final static int Error   = 1 << 3;
	public final static int Verbose = 1 << 4;


    private static final String TAG = "nmc-java";
	public final static String TAG_C = "nmc-cpp";

	/**
	 * Every message shows the milliseconds since this moment; init resets it.
	 */
	private static long startTime = SystemClock.elapsedRealtime();

	/**
	 * All levels pass the filter by default, but nothing is logged until logEnabled is set.
	 */
	public static int logFilter = Error | Warning | Info | Debug | Verbose;
	public static boolean logEnabled = false;
	public static boolean traceEnabled = false;
	public static boolean traceToFileEnabled = false;
	public static boolean logToFileEnabled = false;

	public static void enableLogFilterVerbose() {
		// Each enable/disable pair sets or clears one bit and leaves the others; for example 31 &
		// ~16 = 15 drops only Verbose.
		logFilter = logFilter | Verbose;
	}

	public static void disableLogFilterVerbose() {
		logFilter = logFilter & ~Verbose;
	}

	public static void enableLogFilterDebug() {
		logFilter = logFilter | Debug;
	}

	public static void disableLogFilterDebug() {
		logFilter = logFilter & ~Debug;
	}

	public static void enableLogFilterInfo() {
		logFilter = logFilter | Info;
	}

	public static void disableLogFilterInfo() {
		logFilter = logFilter & ~Info;
	}

	public static void enableLogFilterWarning() {
		logFilter = logFilter | Warning;
	}

	public static void disableLogFilterWarning() {
		logFilter = logFilter & ~Warning;
	}

	public static void enableLogFilterError() {
		logFilter = logFilter | Error;
	}

	public static void disableLogFilterError() {
		logFilter = logFilter & ~Error;
	}

    /**
     * Also turns on trace, which does not consult logFilter.
     */
    public static void enableLog() {
        logEnabled = true;
        traceEnabled = true;
    }

    public static void disableLog() {
        logEnabled = false;
        traceEnabled = false;
    }

	/**
	 * These flags only cause file writes once bout exists, and init opens it only when
	 * logToFileEnabled is already true by the end of its override handling.
	 */
	public static void enableLogToFile() {
        logToFileEnabled = true;
        traceToFileEnabled = true;
    }

    public static void disableLogToFile() {
        logToFileEnabled = false;
        traceToFileEnabled = false;
    }

	private static final String LOG_FILE = "debug_nmc_j";
	private static final String LOG_FILE_CPP = "debug_nmc_c";

	static String getLogPath() {
	    // Logs go to a fixed subdirectory under the external storage root.
	    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/nmc_ext/dst/logs";
	}

	static String getLogFileCPP(Context context) {
		// check if folder exists:
		File logDir = new File(getLogPath());
		if (!logDir.exists()) {
		    logDir.mkdirs();
		}

	    // The name joins the prefix with a timestamp at one-second resolution, so each call made
	    // in a new second yields a new file name.
	    return getLogPath() + "/" + LOG_FILE_CPP + "_" + getDateTime() + ".txt";
	}

	static String getLogFileJava(Context context) {
        // check if folder exists:
	    File logDir = new File(getLogPath());
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

		return getLogPath() + "/" + LOG_FILE + "_" + getDateTime() + ".txt";
	}

	/**
	 * Needs both the Error bit and logEnabled; a message "hi" sent 1500 ms after startTime is
	 * logged as "J | 1500 | hi", and the same line goes to the file when file logging is on.
	 */
	public static void e(String msg) {
		if ((logFilter & Error) != 0) {
			if (logEnabled) {
				long time = SystemClock.elapsedRealtime() - startTime;
				String log = "J | " + time + " | " + msg;
				Log.e(TAG, log);

				if(logToFileEnabled) {
					tofile(log);
				}
			}
		}
	}

	public static void w(String msg) {
		if ((logFilter & Warning) != 0) {
			if (logEnabled) {
				long time = SystemClock.elapsedRealtime() - startTime;
				String log = "J | " + time + " | " + msg;
				Log.w(TAG, log);

				if(logToFileEnabled) {
					tofile(log);
				}
			}
		}
	}

	public static void i(String msg) {
		if ((logFilter & Info) != 0) {
			if (logEnabled) {
				long time = SystemClock.elapsedRealtime() - startTime;
				String log = "J | " + time + " | " + msg;
				Log.i(TAG, log);

				if(logToFileEnabled) {
					tofile(log);
				}
			}
		}
	}

	public static void v(String msg) {
		if ((logFilter & Verbose) != 0) {
			if (logEnabled) {
				long time = SystemClock.elapsedRealtime() - startTime;
				String log = "J | " + time + " | " + msg;
				Log.v(TAG, log);

				if(logToFileEnabled) {
					tofile(log);
				}
			}
		}
	}

    public static void d(String msg) {
        if ((logFilter & Debug) != 0) {
            if (logEnabled) {
				long time = SystemClock.elapsedRealtime() - startTime;
                String log = "J | " + time + " | " + msg;
				Log.d(TAG, log);
                if(logToFileEnabled) {
                    tofile(log);
                }
            }
        }
    }

    /**
     * Logs the array as a hex dump from HexDump, under the same Debug bit and logEnabled checks as
     * the string form.
     */
    public static void d(byte[] bytes) {
            if ((logFilter & Debug) != 0) {
                    if (logEnabled) {
							long time = SystemClock.elapsedRealtime() - startTime;
                            String log = "J | " + time + " | " + "byte[] =" + HexDump.dumpHexString(bytes);
							Log.d(TAG, log);
                            if(logToFileEnabled) {
                                tofile(log);
                            }
                    }
            }
    }

	/**
	 * enter and exit go through v, so they need the Verbose bit and logEnabled rather than
	 * traceEnabled.
	 */
	static void enter(String msg) {
        v("ENTER - " + msg);
    }

    static void exit(String msg) {
        v("EXIT - " + msg);
    }

    /**
     * Always logs at Info level when traceEnabled is set, whatever logFilter holds; the file copy
     * depends on logToFileEnabled, and its elapsed time is computed separately, so it can differ
     * from the logged one.
     */
    static void trace(String msg) {
		if(traceEnabled) {
			Log.i(TAG, "J | " + (SystemClock.elapsedRealtime() - startTime) + " | " + msg);

			if (logToFileEnabled) {
				tofile("J | " + (SystemClock.elapsedRealtime() - startTime) + " | " + msg);
			}
		}
    }

	/**
	 * Each override takes effect only when its value is exactly "true" or "false"; null or any
	 * other text keeps the current setting.
	 */
	public static void init(Context context, String propertiesDir) {
		startTime = SystemClock.elapsedRealtime();

		UserOverrider userOverrider = new UserOverrider(propertiesDir);
		if (userOverrider.getLogToFileEnabled() != null) {
			if (userOverrider.getLogToFileEnabled().equals("true")) {
				SiLog.enableLogToFile();
			} else if (userOverrider.getLogToFileEnabled().equals("false")) {
				SiLog.disableLogToFile();
			}
		}

		if (userOverrider.getLogEnabled() != null) {
			if (userOverrider.getLogEnabled().equals("true")) {
				SiLog.enableLog();
			} else if (userOverrider.getLogEnabled().equals("false")) {
				SiLog.disableLog();
			}
		}
		if (userOverrider.getLogFilterDebugEnabled() != null) {
			if (userOverrider.getLogFilterDebugEnabled().equals("true")) {
				SiLog.enableLogFilterDebug();
			} else if (userOverrider.getLogFilterDebugEnabled().equals("false")) {
				SiLog.disableLogFilterDebug();
			}
		}
		if (userOverrider.getLogFilterInfoEnabled() != null) {
			if (userOverrider.getLogFilterInfoEnabled().equals("true")) {
				SiLog.enableLogFilterInfo();
			} else if (userOverrider.getLogFilterInfoEnabled().equals("false")) {
				SiLog.disableLogFilterInfo();
			}
		}
		if (userOverrider.getLogFilterWarningEnabled() != null) {
			if (userOverrider.getLogFilterWarningEnabled().equals("true")) {
				SiLog.enableLogFilterWarning();
			} else if (userOverrider.getLogFilterWarningEnabled().equals("false")) {
				SiLog.disableLogFilterWarning();
			}
		}
		if (userOverrider.getLogFilterErrorEnabled() != null) {
			if (userOverrider.getLogFilterErrorEnabled().equals("true")) {
				SiLog.enableLogFilterError();
			} else if (userOverrider.getLogFilterErrorEnabled().equals("false")) {
				SiLog.disableLogFilterError();
			}
		}
		if (userOverrider.getLogFilterVerboseEnabled() != null) {
			if (userOverrider.getLogFilterVerboseEnabled().equals("true")) {
				SiLog.enableLogFilterVerbose();
			} else if (userOverrider.getLogFilterVerboseEnabled().equals("false")) {
				SiLog.disableLogFilterVerbose();
			}
		}

		if (userOverrider.getDumpAllocStatsEnabled() != null) {
			if (userOverrider.getDumpAllocStatsEnabled().equals("true")) {
				SiDebug.enableDumpAllocStats();
			} else if (userOverrider.getDumpAllocStatsEnabled().equals("false")) {
				SiDebug.disableDumpAllocStats();
			}
		}

		if (userOverrider.getDumpStatsEnabled() != null) {
			if (userOverrider.getDumpStatsEnabled().equals("true")) {
				SiDebug.enableDumpStats();
			} else if (userOverrider.getDumpStatsEnabled().equals("false")) {
				SiDebug.disableDumpStats();
			}
		}

		if (userOverrider.getMethodTracingEnabled() != null) {
			if (userOverrider.getMethodTracingEnabled().equals("true")) {
				SiDebug.enableMethodTracing();
			} else if (userOverrider.getMethodTracingEnabled().equals("false")) {
				SiDebug.disableMethodTracing();
			}
		}
		// Only "true" has an effect here; there is no branch that re-enables hiding.
		if (userOverrider.getDisableHideFunctionalityEnabled() != null) {
			if (userOverrider.getDisableHideFunctionalityEnabled().equals("true")) {
				SiDebug.disableHideFunctionality();
			}
		}

        // Opens a new timestamped file only if file logging is on now; if opening fails, bout
        // keeps its previous value, so with no earlier writer tofile writes nothing.
        if(logToFileEnabled) {
			try {
				FileWriter fstream = new FileWriter(getLogFileJava(context));
				bout = new BufferedWriter(fstream);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}
		}
	}

    /**
     * Shared writer for file output; it stays null until init opens it.
     */
    static BufferedWriter bout = null;
	private static String getDateTime() {
		    DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
		    Date date = new Date();
		    return dateFormat.format(date);
	}

	static void tofile(String text) {
		if(bout != null) {
			try {
				// Each line ends with CRLF and is flushed right away so it reaches the file
				// without the writer being closed; write errors are logged and then dropped.
				bout.write(text + "\r\n");
				bout.flush();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}
		}
	}

}
