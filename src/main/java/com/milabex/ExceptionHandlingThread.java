/*
 * Thread whose two constructors both route uncaught exceptions to the shared CrashReporter
 * instance.
 */
package com.milabex;

public class ExceptionHandlingThread extends Thread {

	public ExceptionHandlingThread() {
		setUncaughtExceptionHandler(CrashReporter.getInstance());
	}
	
	public ExceptionHandlingThread(Runnable runnable, String threadName) {
		super(runnable, threadName);
		setUncaughtExceptionHandler(CrashReporter.getInstance());
	}
}
