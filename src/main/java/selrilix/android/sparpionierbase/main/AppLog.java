/*
 * Writes tagged messages to the Android log at five severities, each gated first by the static
 * enabled switch and then by a per-level flag. The public level methods pass a level number to one
 * of two private writers, which build a tag from the caller's simple class name plus the source
 * line of the logging call and send the text, prefixed with "Text: ", to the matching Log method.
 */
package selrilix.android.sparpionierbase.main;

import android.util.Log;

public class AppLog {

	/**
	 * Master switch, off by default; while it is false nothing is written, whatever the per-level
	 * flags say, and no stack trace is built.
	 */
	public static boolean enabled = false;

	private static boolean debugEnabled = true;

	private static boolean infoEnabled = true;

	private static boolean warnEnabled = true;

	private static boolean errorEnabled = true;

	private static boolean wtfEnabled = true;

	/**
	 * These level numbers match the switch cases in both writers; any other value falls back to
	 * debug output.
	 */
	private static int LEVEL_DEBUG = 1;

	private static int LEVEL_INFO = 2;

	private static int LEVEL_WARN = 3;

	private static int LEVEL_ERROR = 4;

	private static int LEVEL_WTF = 5;

	private static void logWithLevel(int level, Object caller, String message) {
		if (enabled) {
			String tag = "";
			// Provoked exception supplies the stack trace used to find the calling line
			try {
				Integer i = null;
				i.intValue();
			} catch (NullPointerException e) {
				tag = callerTag(caller, e);
			}

			switch (level) {
			case 1:
				Log.d(tag, "Text: " + message);
				break;
			case 2:
				Log.i(tag, "Text: " + message);
				break;
			case 3:
				Log.w(tag, "Text: " + message);
				break;
			case 4:
				Log.e(tag, "Text: " + message);
				break;
			case 5:
				Log.wtf(tag, "Text: " + message);
				break;
			default:
				Log.d(tag, "Text: " + message);
			}
		}
	}

	/**
	 * Same as logWithLevel but hands the throwable to Log, so its stack trace is printed after the
	 * message; only errorWithThrowable reaches it.
	 */
	private static void logWithLevelAndThrowable(int level, Object caller, String message, Throwable tr) {
		if (enabled) {
			String tag = "";
			// Same provoked exception as in logWithLevel, so the tag points at the caller of
			// errorWithThrowable.
			try {
				Integer i = null;
				i.intValue();
			} catch (NullPointerException e) {
				tag = callerTag(caller, e);
			}
			switch (level) {
			case 1:
				Log.d(tag, "Text: " + message, tr);
				break;
			case 2:
				Log.i(tag, "Text: " + message, tr);
				break;
			case 3:
				Log.w(tag, "Text: " + message, tr);
				break;
			case 4:
				Log.e(tag, "Text: " + message, tr);
				break;
			case 5:
				Log.wtf(tag, "Text: " + message, tr);
				break;
			default:
				Log.d(tag, "Text: " + message, tr);
			}
		}
	}

	public static void debug(Object caller, String message) {
		if (debugEnabled) {
			logWithLevel(LEVEL_DEBUG, caller, message);
		}
	}

	public static void info(Object caller, String message) {
		if (infoEnabled) {
			logWithLevel(LEVEL_INFO, caller, message);
		}
	}

	public static void warn(Object caller, String message) {
		if (warnEnabled) {
			logWithLevel(LEVEL_WARN, caller, message);
		}
	}

	public static void error(Object caller, String message) {
		if (errorEnabled) {
			logWithLevel(LEVEL_ERROR, caller, message);
		}
	}

	public static void errorWithThrowable(Object caller, String message, Throwable tr) {
		if (errorEnabled) {
			logWithLevelAndThrowable(LEVEL_ERROR, caller, message, tr);
		}
	}

	public static void wtf(Object caller, String message) {
		if (wtfEnabled) {
			logWithLevel(LEVEL_WTF, caller, message);
		}
	}

	/**
	 * Accepts either a Class, for calls from static code, or an instance whose runtime class names
	 * the tag.
	 */
	private static String callerTag(Object caller, NullPointerException e) {
		Class<?> c = caller instanceof Class<?> ? (Class<?>) caller : caller.getClass();
		String tag = c.getSimpleName() + " Zeile: " + e.getStackTrace()[2].getLineNumber();
		return tag;
	}

}
