/*
 * Checks the three outcomes of ThreadingUtility.runWithTimeLimit: true once a quick task has run,
 * false when the task outlasts its limit, and the task's own exception rethrown to the caller with
 * its message.
 */
package com.milabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** The time limit around the audio feeder's Visualizer calls: done, timed out, or the task's exception. */
public class ThreadingUtilityTest {

	@Test
	public void runWithTimeLimit() throws Exception {
		AtomicBoolean ran = new AtomicBoolean();
		assertTrue(ThreadingUtility.runWithTimeLimit(() -> ran.set(true), 5000));
		assertTrue(ran.get());

		CountDownLatch release = new CountDownLatch(1);
		assertFalse(ThreadingUtility.runWithTimeLimit(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}, 50));
		// Releases the blocked task so it does not keep waiting after the test.
		release.countDown();

		IllegalStateException thrown = assertThrows(IllegalStateException.class,
				() -> ThreadingUtility.runWithTimeLimit(() -> {
					throw new IllegalStateException("task failed");
				}, 5000));
		assertEquals("task failed", thrown.getMessage());
	}
}
