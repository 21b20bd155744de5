package com.milabex;

/**
 * Runs work on threads of its own: with a time limit, or just in the background.
 */
public class ThreadingUtility {

	/**
	 * Runs the task on a new thread and waits at most ms milliseconds for it. Returns true when it
	 * finished in time, false on time-out (the thread is left to finish on its own). An exception of
	 * the task is thrown again here.
	 */
	public static boolean runWithTimeLimit(final Runnable task, long ms) {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		}, "runWithTimeLimit");
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (thread.isAlive())
			return false;
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		return true;
	}

	/**
	 * Starts the runnable on a new thread whose uncaught exceptions go to the crash reporter.
	 */
	public static void startThread(Runnable runnable, String name) {
		new ExceptionHandlingThread(runnable, name).start();
	}
}
