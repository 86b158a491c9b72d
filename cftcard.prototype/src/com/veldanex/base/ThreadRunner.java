/*
 * Starts each added Runnable on its own thread, then joins them in the order they were added.
 */
package com.veldanex.base;

import java.util.ArrayList;
import java.util.List;

/**
 * 并行执行一组任务，全部完成后返回
 */
public class ThreadRunner {
	/**
	 * execute never clears this list, so a second call runs every runnable again.
	 */
	private List<Runnable> runnables = new ArrayList<Runnable>();

	public void addRunnable(Runnable runnable) {
		runnables.add(runnable);
	}

	public void execute() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Runnable runnable : runnables) {
			Thread thread = new Thread(runnable, "ThreadRunner");
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// On interruption the flag is set again and the method returns without waiting for
				// the remaining threads.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
