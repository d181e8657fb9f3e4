/*
 * Produces threads named "<name>-<n>", with n counting up from 0, that each set their own Android
 * priority when they start.
 */
package com.mellador.teaching.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {

	private final String mName;
	private final int mPriority;

	private final AtomicInteger mNumber = new AtomicInteger();

	public PriorityThreadFactory(String name, int priority) {
		mName = name;
		mPriority = priority;
	}

	public Thread newThread(Runnable r) {
		return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
			@Override
			public void run() {
				// setThreadPriority with no thread id acts on the calling thread, so it has to run
				// here, on the new thread, rather than in newThread.
				android.os.Process.setThreadPriority(mPriority);
				super.run();
			}
		};
	}
}
