/*
 * Static logger that sends each message to the Android log under one tag, prefixed with the
 * calling code's file, method and line. The public level methods go through
 * logAndGenerateLocation, which finds the caller from a fresh stack trace and hands over to the
 * synchronized log method. That method drops messages ranked below the static minimum level and,
 * when a log file has been set, also appends the line with a timestamp.
 */
package de.renlezo.generalclasses.android.bl;

import android.util.Log;

import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EasyAndroidLogger {
	
	public enum LogLevel{
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}
	
	private static final String TAG = "EasyAndroidLogger";

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log method, so
	 * calls never share it at the same time.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
	
	/**
	 * Minimum level to output; starting at DEBUG lets every level through.
	 */
	private static LogLevel logLevel = LogLevel.DEBUG;
	/**
	 * Stays null until setLogFile is called, and while it is null output goes to the Android log
	 * only.
	 */
	private static File logFile = null;
	
	public static void setLogFile(File logFile){
		EasyAndroidLogger.logFile = logFile;
	}
	
	/**
	 * Frame 0 is this method and frame 1 the public wrapper, so this must be called from exactly
	 * one wrapper level for frame 2 to be the caller.
	 */
	private static void logAndGenerateLocation(LogLevel logLevel, String message){
		Exception anyException = new Exception();
		StackTraceElement[] stackTrace = anyException.getStackTrace();
		if (stackTrace.length<3){
			log(logLevel, "?", "?", 0, message);
		}else{
			// index 2 is the code that called the public logging method
			StackTraceElement stackTraceEntry = stackTrace[2];
			if (stackTraceEntry != null){
				String fileName;
				fileName = stackTraceEntry.getFileName();
				if (fileName == null){
					fileName = "" + stackTraceEntry;
					int lastDotPosition = fileName.lastIndexOf(".");
					if (lastDotPosition>=0){
						fileName = fileName.substring(0, lastDotPosition);
					}
				}else{
					// Cuts the suffix from the last dot on, such as ".java" or ".kt": "Main.java"
					// becomes "Main".
					int lastDotPosition = fileName.lastIndexOf(".");
					// Uses > 0 so a name that starts with its only dot is kept whole.
					if (lastDotPosition>0){
						fileName = fileName.substring(0, lastDotPosition);
					}
				}
				log(logLevel, fileName, stackTraceEntry.getMethodName(), stackTraceEntry.getLineNumber(), message);
			}else{
				log(logLevel, "???", "???", -1, message);
			}
		}
	}
	
	/**
	 * Ranks come from this mapping, not from enum order; for example, a WARNING threshold (3)
	 * drops INFO (2).
	 */
	private static int getLogLevelNumber(LogLevel logLevel){
		if (logLevel == null){
			return 0;
		}else if (logLevel == LogLevel.DEBUG){
			return 1;
		}else if (logLevel == LogLevel.INFO){
			return 2;
		}else if (logLevel == LogLevel.WARNING){
			return 3;
		}else if (logLevel == LogLevel.ERROR){
			return 4;
		}else{
			return 5;
		}
	}
	
	private static synchronized void log(LogLevel logLevel, String fileName, String methodName, int lineNumber, String message){
		String strLineNumber = "";
		// Line numbers of 0 or -1 (unknown) add no ":n" suffix.
		if (lineNumber > 0){
			strLineNumber = ":" + lineNumber;
		}
		
		if (getLogLevelNumber(EasyAndroidLogger.logLevel)>getLogLevelNumber(logLevel)){
			return;
		}

		if (fileName.endsWith(".java")){
			fileName = fileName.substring(0, fileName.length()-5);
		}
		
		// Gives text such as "Main.run:42>started".
		String formatedMessage = fileName + "." + methodName + strLineNumber + ">" + message;
		if (logLevel == LogLevel.WARNING){
			Log.w(TAG, formatedMessage);
		} else if (logLevel == LogLevel.DEBUG){
			Log.d(TAG, formatedMessage);
		} else if (logLevel == LogLevel.INFO){
			Log.i(TAG, formatedMessage);
		} else if (logLevel == LogLevel.ERROR){
			Log.e(TAG, formatedMessage);
		}
		if (logFile != null){
			try {
				EasyFile.addLineToFile(logFile.getAbsolutePath(), TIME_FORMAT.format(new Date()) + ":" + formatedMessage);
			} catch (Exception e) {
				Log.e(TAG, EasyAndroidUtil.toStringAndroidBugfix(new Exception("Could not write to log file '" + logFile.getAbsolutePath() + "'", e)));
			}
		}
		
	}
	
	public static void debug(String message){
		logAndGenerateLocation(LogLevel.DEBUG, message);
	}

	public static void info(String message){
		logAndGenerateLocation(LogLevel.INFO, message);
	}

	public static void warn(String message){
		logAndGenerateLocation(LogLevel.WARNING, message);
	}

	public static void error(String message){
		logAndGenerateLocation(LogLevel.ERROR, message);
	}

	public static void error(Throwable exception){
		logAndGenerateLocation(LogLevel.ERROR, EasyAndroidUtil.toStringAndroidBugfix(exception));
	}

}
