package com.zalsaza.live.utils;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the native layer's requests in order on one worker thread (putToQueue), or at once on the
 * shared pool (putToExecutor). Queued tasks run by priority, the higher value first and equal
 * values in the order they were put; a task still waiting after its timeout (milliseconds, 0 for
 * none) is dropped. Each task is handed back to the native layer by its id to be carried out.
 */
public class TaskQueue {

    private native void ExecuteQueuedTask(long taskId, int method, int reserved);

    private native void ExecuteTask(long taskId, int method, int hasBody, int reserved);

    private static class Task implements Comparable<Task> {
        final long taskId;
        final int method;
        final int priority;
        final int reserved;
        final long deadline;
        final long order;

        Task(long taskId, int method, int priority, int reserved, int timeout, long order) {
            this.taskId = taskId;
            this.method = method;
            this.priority = priority;
            this.reserved = reserved;
            this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            this.order = order;
        }

        @Override
        public int compareTo(Task other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }
    }

    private final PriorityBlockingQueue<Task> mQueue = new PriorityBlockingQueue<Task>();
    private final AtomicLong mOrder = new AtomicLong();
    private Thread mWorker = null;
    private volatile boolean mRunning = false;

    public synchronized void startQueue() {
        if (mWorker != null) {
            return;
        }
        mRunning = true;
        mWorker = new Thread("YCTaskQueue") {
            @Override
            public void run() {
                while (mRunning) {
                    Task task;
                    try {
                        task = mQueue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (System.currentTimeMillis() > task.deadline) {
                        YCLog.warn(TaskQueue.this, "task %d (method %d) timed out in queue", task.taskId, task.method);
                        continue;
                    }
                    ExecuteQueuedTask(task.taskId, task.method, task.reserved);
                }
            }
        };
        mWorker.start();
    }

    public void putToQueue(long taskid, int method, int priority, int reserved, int timeout) {
        mQueue.put(new Task(taskid, method, priority, reserved, timeout, mOrder.incrementAndGet()));
    }

    public void putToExecutor(final long taskid, final int method, final int hasBody, final int reserved) {
        ThreadPool.asyncRun(new Runnable() {
            @Override
            public void run() {
                ExecuteTask(taskid, method, hasBody, reserved);
            }
        });
    }

    /**
     * Removes a task that is still waiting; one already running is not stopped.
     */
    public void cancelTask(long taskid) {
        Iterator<Task> it = mQueue.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.taskId == taskid) {
                mQueue.remove(task);
            }
        }
    }

    /**
     * Stops the worker and drops every task still waiting.
     */
    public synchronized void release() {
        mRunning = false;
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        mQueue.clear();
    }
}
