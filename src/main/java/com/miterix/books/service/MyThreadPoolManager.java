package com.miterix.books.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder for a single ThreadPoolExecutor. Callers reach it through getInstance(); the
 * private constructor blocks other instances.
 */
public class MyThreadPoolManager {
    private MyThreadPoolManager() {
    }

    private static MyThreadPoolManager instance;
    private ThreadPoolExecutor executor;

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized MyThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new MyThreadPoolManager();
        }
        return instance;
    }

    /**
     * 向线程池中添加一个任务
     */
    public synchronized void execute(Runnable r) {
        if (executor == null) {
            // The pool is created on the first execute() call. It keeps 3 core threads, grows to
            // at most 6, and queues up to 20 tasks. That allows 26 tasks at once: 6 running plus
            // 20 waiting. The 27th task makes AbortPolicy throw RejectedExecutionException to the
            // caller. The keep-alive of 0 ends threads beyond the core 3 as soon as they go idle.
            executor = new ThreadPoolExecutor(3,// TODO 初始大小
                    6,                        // TODO 最大容量
                    0,                                    // 如何维持多余的空闲线程
                    TimeUnit.SECONDS,                     // 多余的空闲线程如果需要回收存活时间
                    new ArrayBlockingQueue<Runnable>(20),       // 如何存放Runnable
                    Executors.defaultThreadFactory(),     // 由谁来创建新的线程
                    new ThreadPoolExecutor.AbortPolicy()
            );
            int coreSize = Runtime.getRuntime().availableProcessors() * 2 + 1;
        }
        // 使用ThreadPoolExecutor执行runnable
        /**
         * 1.初始化线程池，此时池中没有线程被创建
         * 2.当有新任务的时候，就会新建线程去处理，基数总数小于核心池大小（corePoolSize）
         * 3.当核心池已满的情况下，新任务会被添加到等待队列(workQueue)
         * 4.当等待队列满的时候，新任务就会执行线程创建操作，线程总数会大于数码池大小，但不会超过大于最大线程池大小
         * 5.当线程池达到最大线程池数目的时候，会执行线程拒绝策略
         */
        executor.execute(r);
    }

    public void cancel(Runnable r) {
        // Only a task still waiting in the queue can be removed. A task that is already running is
        // not stopped. Before the first execute() there is no pool and nothing to remove.
        if (executor != null) {
            executor.getQueue().remove(r);
        }
    }
}
