/*
 * Process-wide uncaught-exception hook. install saves the current default handler and puts this
 * one in its place. On a crash it first hands the throwable to CrashReporter, then passes it to
 * the saved handler so the usual crash handling still happens. uninstall restores the saved
 * handler.
 */
package com.lantetix.crash;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	
	private CrashHandler(Context context){
		this.context = context;
	}
	
	/**
	 * 异常处理机制
	 */
	public static CrashHandler getInstance(Context context) {
		// singleton model double check
		if (instance == null){
			synchronized (CrashHandler.class) {
				// The second check inside the lock stops a thread that waited on the lock from
				// creating another instance.
				if (instance == null)
					instance = new CrashHandler(context);
			}
		}
		return instance;
	}

	/**
	 * 安装异常处理
	 */
	public final void install() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 卸载异常处理
	 */
	public final void uninstall() {
		// When no previous handler was saved, this handler stays installed.
		if (defaultHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is reported before it is passed to the saved handler.
		CrashReporter.getInstance(context).report(ex);
		if (defaultHandler != null){
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
