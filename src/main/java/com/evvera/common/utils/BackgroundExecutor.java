package com.evvera.common.utils;

/**
 * The older name of SerialExecutor: one shared instance whose tasks run in order on one background
 * thread.
 */
public class BackgroundExecutor extends SerialExecutor {

	private static final BackgroundExecutor instance = new BackgroundExecutor();

	public static BackgroundExecutor getInstance() {
		return instance;
	}
}
