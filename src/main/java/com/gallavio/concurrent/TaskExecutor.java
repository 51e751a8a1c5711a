package com.gallavio.concurrent;

import com.gallavio.util.Log;

import java.util.IdentityHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs tasks on background threads, most urgent (highest priority) first. How many tasks run at
 * once, overall and per task type, is set by {@link TaskType}. When a task cannot start because
 * the threads are busy, a running {@link ResumableTask} of lower priority is suspended and
 * resumed later. After each run the task may ask to be run again at a later time.
 */
public class TaskExecutor {

    private static final String TAG_LOG = TaskExecutor.class.getSimpleName();

    private static final int DEFAULT_PRIORITY = 0;

    private final TaskType taskType = new TaskType();

    /** Every task known: queued, running, suspended or waiting to run again */
    private final Vector<Task> tasks = new Vector<Task>();
    /** The tasks waiting for a thread, most urgent first */
    private final Vector<Task> queue = new Vector<Task>();
    private final Vector<Task> running = new Vector<Task>();
    private final Vector<Task> suspended = new Vector<Task>();
    private final IdentityHashMap<Task, int[]> info = new IdentityHashMap<Task, int[]>();
    private Timer rescheduleTimer;

    // info entries
    private static final int PRIORITY = 0;
    private static final int TYPE = 1;
    private static final int ATTEMPTS = 2;
    private static final int RESTART = 3;

    public TaskExecutor() {
    }

    /**
     * @param maxThreads the maximum number of tasks running at once
     */
    public TaskExecutor(int maxThreads) {
        setMaxThreads(maxThreads);
    }

    /**
     * Sets the maximum number of tasks running at once.
     */
    public synchronized void setMaxThreads(int maxThreads) {
        taskType.setMaxThreadCount(maxThreads);
    }

    /**
     * Schedules a generic task with the default priority.
     */
    public void scheduleTask(Task task) {
        scheduleTaskWithPriority(task, DEFAULT_PRIORITY, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
    }

    /**
     * Queues the task. It runs when a thread for its type is free and no more urgent task
     * waits.
     *
     * @param priority higher runs first
     * @param type the {@link TaskType} type
     */
    public void scheduleTaskWithPriority(Task task, int priority, int type) {
        synchronized (this) {
            info.put(task, new int[] {priority, type, 0, 0});
            tasks.addElement(task);
        }
        task.onTaskScheduled();
        synchronized (this) {
            enqueue(task);
            dispatch();
            Task candidate = queue.contains(task) ? findLessUrgentThan(priority) : null;
            // Asked under the lock: a task that stops at once must be found suspended when its
            // run returns (the lock is reentrant, so the task may call back into the executor)
            if (candidate != null && ((ResumableTask) candidate).suspend()) {
                Log.info(TAG_LOG, "Suspended " + candidate + " for a more urgent task");
                suspended.addElement(candidate);
            }
        }
    }

    /**
     * @return the known task equal to the given one, or null
     */
    public synchronized Task findTask(Task task) {
        int idx = tasks.indexOf(task);
        return idx >= 0 ? tasks.elementAt(idx) : null;
    }

    /**
     * @return a copy of all the tasks: queued, running or waiting to run again
     */
    public synchronized Vector<Task> getTasks() {
        return new Vector<Task>(tasks);
    }

    /**
     * @return true if the task is running now
     */
    public synchronized boolean isRunning(Task task) {
        return running.contains(task);
    }

    /**
     * Logs the state of every task.
     */
    public synchronized void logTasksStatus() {
        Log.info(TAG_LOG, tasks.size() + " tasks, " + running.size() + " running, " + queue.size() + " queued");
        for (Task task : tasks) {
            int[] entry = info.get(task);
            String state = running.contains(task) ? "running" : queue.contains(task) ? "queued"
                    : suspended.contains(task) ? "suspended" : "waiting to run again";
            Log.info(TAG_LOG, task + ": " + state + ", priority " + entry[PRIORITY] + ", type " + entry[TYPE]
                    + ", attempts " + entry[ATTEMPTS]);
        }
    }

    /**
     * Removes the very task (not an equal one).
     */
    private static boolean removeSame(Vector<Task> list, Task task) {
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) == task) {
                list.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    private void enqueue(Task task) {
        int priority = info.get(task)[PRIORITY];
        int pos = 0;
        while (pos < queue.size() && info.get(queue.elementAt(pos))[PRIORITY] >= priority) {
            pos++;
        }
        queue.insertElementAt(task, pos);
    }

    /**
     * Starts the queued tasks that may run now.
     */
    private void dispatch() {
        int i = 0;
        while (i < queue.size()) {
            Task task = queue.elementAt(i);
            if (taskType.checkPermissionForNewThread(info.get(task)[TYPE])) {
                queue.removeElementAt(i);
                running.addElement(task);
                startThread(task);
            } else {
                i++;
            }
        }
    }

    /**
     * @return the least urgent running resumable task, if it is less urgent than priority
     */
    private Task findLessUrgentThan(int priority) {
        Task candidate = null;
        for (Task task : running) {
            int p = info.get(task)[PRIORITY];
            if (task instanceof ResumableTask && !suspended.contains(task) && p < priority
                    && (candidate == null || p < info.get(candidate)[PRIORITY])) {
                candidate = task;
            }
        }
        return candidate;
    }

    private void startThread(final Task task) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                execute(task);
            }
        }, "Task-" + task);
        thread.start();
    }

    private void execute(Task task) {
        int[] entry;
        synchronized (this) {
            entry = info.get(task);
        }
        boolean restart = entry[RESTART] != 0;
        Throwable error = null;
        try {
            if (restart) {
                task.onTaskRestarted();
            } else {
                task.onTaskStarted();
            }
            if (restart && task instanceof ResumableTask && entry[RESTART] == 2) {
                ((ResumableTask) task).resume();
            } else {
                task.run();
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Task " + task + " failed", t);
            error = t;
        }
        boolean wasSuspended;
        synchronized (this) {
            removeSame(running, task);
            taskType.removeTaskFromCount(entry[TYPE]);
            wasSuspended = removeSame(suspended, task);
            if (wasSuspended) {
                entry[RESTART] = 2;
                enqueue(task);
            }
        }
        if (!wasSuspended) {
            finish(task, entry, error);
        }
        synchronized (this) {
            dispatch();
        }
    }

    private void finish(final Task task, int[] entry, Throwable error) {
        long next = -1;
        try {
            task.onTaskCompleted();
            next = task.getNextSuggestedRescheduleTime(entry[ATTEMPTS], error);
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Task " + task + " failed to complete", t);
        }
        synchronized (this) {
            if (next == -1) {
                removeSame(tasks, task);
                info.remove(task);
                return;
            }
            entry[ATTEMPTS]++;
            entry[RESTART] = 1;
            if (rescheduleTimer == null) {
                rescheduleTimer = new Timer("TaskExecutor", true);
            }
            rescheduleTimer.schedule(new TimerTask() {
                public void run() {
                    synchronized (TaskExecutor.this) {
                        enqueue(task);
                        dispatch();
                    }
                }
            }, Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
