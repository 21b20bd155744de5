package com.milabex;

/**
 * The one monitor that every render thread and its view share: state changes are made while
 * holding it and announced with notifyAll.
 */
public class RenderThreadManager {

	public synchronized void threadExiting(RenderThread thread) {
		thread.exited = true;
		notifyAll();
	}
}
