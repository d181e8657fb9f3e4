/*
 * Fixed-size executor at background priority: three threads run tasks, extra tasks wait in an
 * unbounded FIFO queue, and idle threads exit after thirty seconds.
 */
package com.mellador.teaching.util;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 有界线程池：至多 POOL_SIZE 个后台线程同时执行，其余任务排队；空闲线程超时后退出。
 */
public class MyThreadPool
{
    private static final int POOL_SIZE = 3;
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private final ThreadPoolExecutor executor;

    public MyThreadPool()
    {
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("MyThreadPool", Process.THREAD_PRIORITY_BACKGROUND));
        // Lets even core threads time out, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public void submit(Runnable task)
    {
        executor.execute(task);
    }
}
