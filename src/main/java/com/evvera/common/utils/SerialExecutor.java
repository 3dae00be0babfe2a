package com.evvera.common.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Runs tasks one after the other, in the order they are given, on a background thread of its own.
 * A task that throws is logged and the next one still runs.
 */
public class SerialExecutor implements Executor {
	private static final Logger log = Logger.getLogger(SerialExecutor.class.getName());

	private static final AtomicInteger count = new AtomicInteger();

	private final ExecutorService executor;
	private volatile Thread thread;

	protected SerialExecutor() {
		final String name = "SerialExecutor-" + count.incrementAndGet();
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				thread = t;
				return t;
			}
		});
	}

	public static SerialExecutor create() {
		return new SerialExecutor();
	}

	/**
	 * Queues the task; called from the executor's own thread, the task runs at once so that a task
	 * that queues another never waits for itself.
	 */
	public void run(Runnable task) {
		if (Thread.currentThread() == thread)
			runSafely(task);
		else
			runLater(task);
	}

	/**
	 * Queues the task behind those already given.
	 */
	public void runLater(final Runnable task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runSafely(task);
			}
		});
	}

	@Override
	public void execute(Runnable task) {
		runLater(task);
	}

	public void shutdown() {
		executor.shutdown();
	}

	private static void runSafely(Runnable task) {
		try {
			task.run();
		} catch (Throwable e) {
			log.warning("task failed: " + e);
		}
	}
}
