/*
 * Wraps Android Log so that output appears only when SdkUtils.useTestServer was true at class
 * load; otherwise every method returns 0 and logs nothing. Entries use the single tag held in the
 * logTag field. The plain level methods put the calling class and method in front of the message,
 * found by walking the current stack in callerPrefix. The one-argument overloads forward with an
 * empty secondary tag. logException renders an exception with its frames and logs it at warn
 * level.
 */
package com.lantetix.systeminfo;

import android.util.Log;

import com.lantetix.utils.SdkUtils;

public final class RgLogger {

	private static String logTag = "com.example.RG";
	/**
	 * Read once when the class initialises, so a later change to the SDK flag has no effect here.
	 */
	private static final boolean DEBUG_ENABLED = SdkUtils.useTestServer;

	private static int verbose(String msgformat) {
		if (DEBUG_ENABLED) {
			return Log.v(logTag, callerPrefix("v") + msgformat);
		}
		return 0;
	}

	private static int verboseCaller(String msgformat) {
		if (DEBUG_ENABLED) {
			return Log.v(logTag, callerPrefix("v") + msgformat);
		}
		return 0;
	}

	public static int debug(String msgformat) {
		return debug("", msgformat);
	}

	public static int info(String msgformat) {
		return info("", msgformat);
	}

	public static int warn(String msgformat) {
		return warn("", msgformat);
	}

	public static int error(String msgformat) {
		return error("", msgformat);
	}
	

	public static int debug(String logTag, String msgformat) {
		if (DEBUG_ENABLED) {
			// The parameter logTag shadows the field, so the Android tag is always RgLogger.logTag
			// and the caller's tag becomes part of the text, e.g. 'Foo-> bar():net ping'.
			return Log.d(RgLogger.logTag, callerPrefix("debug") + logTag + " " + msgformat);
		}
		return 0;
	}

	public static int info(String logTag, String msgformat) {
		if (DEBUG_ENABLED) {
			return Log.i(RgLogger.logTag, callerPrefix("info") + logTag + " " + msgformat);
		}
		return 0;
	}

	private static int warn(String logTag, String msgformat) {
		if (DEBUG_ENABLED) {
			return Log.w(RgLogger.logTag, callerPrefix("warn") + logTag + " " + msgformat);
		}
		return 0;
	}

	public static int error(String logTag, String msgformat) {
		if (DEBUG_ENABLED) {
			return Log.e(RgLogger.logTag, callerPrefix("error") + logTag + " " + msgformat);
		}
		return 0;
	}

	private static int verboseWithThrowable(String logTag, String msgformat, Throwable t) {
		if (DEBUG_ENABLED) {
			// These overloads skip the caller prefix and join tag and message with ': '. They pass
			// the throwable so Log appends its stack trace.
			return Log.v(RgLogger.logTag, logTag + ": " + msgformat, t);
		}
		return 0;
	}

	private static int debugWithThrowable(String logTag, String msgformat, Throwable t) {
		if (DEBUG_ENABLED) {
			return Log.d(RgLogger.logTag, logTag + ": " + msgformat, t);
		}
		return 0;
	}

	private static int infoWithThrowable(String logTag, String msgformat, Throwable t) {
		if (DEBUG_ENABLED) {
			return Log.i(RgLogger.logTag, logTag + ": " + msgformat, t);
		}
		return 0;
	}

	private static int warnWithThrowable(String logTag, String msgformat, Throwable t) {
		if (DEBUG_ENABLED) {
			return Log.w(RgLogger.logTag, logTag + ": " + msgformat, t);
		}
		return 0;
	}

	private static int errorWithThrowable(String logTag, String msgformat, Throwable t) {
		if (DEBUG_ENABLED) {
			return Log.e(RgLogger.logTag, logTag + ": " + msgformat, t);
		}
		return 0;
	}

	// Finds the frame that called the logging method named by logLevel and
	// formats it as "Class-> method():".
	private static String callerPrefix(String logLevel) {
		StackTraceElement[] elements = new Throwable().getStackTrace();
		StackTraceElement element = null;

		// The first frame whose method name equals logLevel is the logging method. If the next
		// frame has the same name, it is the one-argument overload that forwarded, so the real
		// caller sits two frames further on; e.g. bar() -> debug(msg) -> debug("", msg) matches
		// the inner debug and picks bar.
		for(int i = 0; i < elements.length; ++i) {
			StackTraceElement e = elements[i];
			if (e.getMethodName().equalsIgnoreCase(logLevel) && i + 2 < elements.length) {
				if (elements[i + 1].getMethodName().equalsIgnoreCase(logLevel)) {
					element = elements[i + 2];
				} else {
					element = elements[i + 1];
				}
				break;
			}
		}

		// No match, or a match too close to the bottom of the stack, yields an empty prefix.
		if (element == null) {
			return "";
		}
		String fullClazzName = element.getClassName();
		String clazzName = "";
		// For a nested or anonymous class the name is cut at the first '$', so 'a.b.Outer$1' gives
		// 'Outer'.
		if (fullClazzName.contains("$")) {
			int i = fullClazzName.lastIndexOf(".");
			int j = fullClazzName.indexOf("$");
			clazzName = fullClazzName.substring(i + 1, j);
		} else {
			clazzName = fullClazzName.substring(fullClazzName.lastIndexOf(".")
					+ 1);
		}
		return clazzName + "-> " + element.getMethodName() + "():";
	}

	public static int logException(Exception e) {
		StackTraceElement[] elements = e.getStackTrace();
		StringBuilder info = new StringBuilder();
		try {
			String name = e.getClass().getName();
			String msg = e.getMessage();
			// A null message logs just the class name; otherwise the first line is 'name:message',
			// followed by one line per stack frame.
			info.append(msg == null ? name : (name + ":" + msg)).append(
					"\n");
			for (StackTraceElement element : elements) {
				info.append(element.toString()).append("\n");
			}
		} catch (Exception ex) {

		}
		// The text goes through warn(msg) and then warn("", msg), so the prefix names logException
		// itself, 'RgLogger-> logException():', not the method that caught the exception.
		return warn(info.toString());
	}

}
