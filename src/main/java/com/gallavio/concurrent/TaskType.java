package com.gallavio.concurrent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class defines the task types and how they can work, creating several threads.
 * The goal is to fix for certain task types the maximum number threads that can work in the same type
 *
 */
public class TaskType {

    /** Type task for a thread in the upload queue */
    public static final int TYPE_UPLOAD  = 2;
    /** Type task for a thread in the download queue */
    public static final int TYPE_DOWNLOAD = 1;
    /** Type task for a thread in the local operation queue */
    public static final int TYPE_LOCAL_OPERATION = 0;
    /** Type task for a thread in the add to label queue */
    public static final int TYPE_ADD_TO_LABEL = 4;
    /** Type task for a thread in the remove from label queue */
    public static final int TYPE_REMOVE_FROM_LABEL = 5;
    /** Type task for a thread in the delete queue */
    public static final int TYPE_DELETE = 8;
    /** Type task for a thread in the refresh queue */
    public static final int TYPE_REFRESH = 6;
    /** Type task for a thread in the refresh services queue */
    public static final int TYPE_REFRESH_SERVICES = 7;
    /** Type task for a thread in the family action queue */
    public static final int TYPE_FAMILY_ACTION = 9;
    /** Type task for a thread in the label rename queue */
    public static final int TYPE_LABEL_RENAME = 11;
    /** Type task for a thread in the label cover change queue */
    public static final int TYPE_LABEL_COVER_CHANGE = 12;
    /** Type task for a thread in the save metadata queue */
    public static final int TYPE_SAVE_METADATA = 13;
    /** Type task for a thread in the share queue */
    public static final int TYPE_SHARE  = 3;
    /** Type task for a generic task */
    public static final int TYPE_GENERIC_NETWORK_OPERATION = 10;

    /** The defalt Max number of threads for TYPE_UPLOAD */
    protected static final int DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT = 1;
    /** The default Max number of threads for TYPE_LOCAL_OPERATION */
    protected static final int DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT = 5;
    /** The defalt count of threads for each task type */
    protected static final int DEFAULT_THREAD_COUNT_INITIALIZATION = 0;

    /**
     * Integer.MAX_VALUE means no per-type limit; such types are still bounded by maxThreadCount.
     */
    private static final int UNDEFINED_TYPE_THREADS_COUNT = Integer.MAX_VALUE;

    /** default max threads count */
    private final int DEFAULT_MAX_THREADS_COUNT = 3;
    /** Max number of threads for a TaskObserver */
    private int maxThreadCount = DEFAULT_MAX_THREADS_COUNT;

    /** structure to contain the maximum number of threads for each type */
    private HashMap<Integer, Integer> taskTypeMax;
    /** structure to contain the current number of threads for each type */
    private HashMap<Integer, Integer> taskTypeCount;

    /**
     * Constructor that initializes the structures and fixes the threads maximum for each type
     */
    public TaskType() {
        // Both maps must exist before the init methods fill them.
        this.taskTypeMax = new HashMap<Integer, Integer>();
        this.taskTypeCount = new HashMap<Integer, Integer>();
        initMaxThread();
        initCountThread();
    }


    private void initMaxThread() {
        taskTypeMax.put(TYPE_DOWNLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_UPLOAD, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_SHARE,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_ADD_TO_LABEL,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REMOVE_FROM_LABEL,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_REFRESH_SERVICES,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_DELETE,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_FAMILY_ACTION,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_GENERIC_NETWORK_OPERATION,UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TYPE_LOCAL_OPERATION, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TaskType.TYPE_LABEL_RENAME, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TaskType.TYPE_LABEL_COVER_CHANGE, UNDEFINED_TYPE_THREADS_COUNT);
        taskTypeMax.put(TaskType.TYPE_SAVE_METADATA, UNDEFINED_TYPE_THREADS_COUNT);
        // Runs after the defaults, so its limits override the unlimited ones for upload and local
        // operations.
        specifyMaxNumberThreads();
    }

    /**
     * Every type needs an entry here: get on a missing key returns null, and unboxing it throws
     * NullPointerException in checkPermissionForNewThread and removeTaskFromCount.
     */
    private void initCountThread() {
        taskTypeCount.put(TYPE_DOWNLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_UPLOAD, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_SHARE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_ADD_TO_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REMOVE_FROM_LABEL, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_REFRESH_SERVICES, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_DELETE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_FAMILY_ACTION, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_GENERIC_NETWORK_OPERATION, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TYPE_LOCAL_OPERATION, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TaskType.TYPE_LABEL_RENAME, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TaskType.TYPE_LABEL_COVER_CHANGE, DEFAULT_THREAD_COUNT_INITIALIZATION);
        taskTypeCount.put(TaskType.TYPE_SAVE_METADATA, DEFAULT_THREAD_COUNT_INITIALIZATION);

    }

    /**
     * Specify the max number of threads for each type
     */
    private void specifyMaxNumberThreads() {
        taskTypeMax.put(TYPE_UPLOAD, DEFAULT_MAX_TYPE_UPLOAD_THREAD_COUNT);
        taskTypeMax.put(TYPE_LOCAL_OPERATION, DEFAULT_MAX_TYPE_LOCAL_OPERATION_THREAD_COUNT);
    }

    /**
     * return the value of max number of threads for an instance of this class
     */
    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * set the max number of threads for an instance of this class
     */
    public void setMaxThreadCount(int maxCount) {
        // No check is made here. The global limit also gates local operations: with 0, no task of
        // any type is allowed, because the spawned sum starts at 0.
        maxThreadCount = maxCount;
    }

    /**
     * return the max number of threads for the specified type
     */
    public int getMaxTypeThread(int type) {
        // Throws NullPointerException for a type with no entry.
        return taskTypeMax.get(type);
    }

    /**
     * set the max number of threads for the specified type
     */
    public void setMaxTypeThreads(int key,int value) {
        // A new key also needs a count entry, or checkPermissionForNewThread throws
        // NullPointerException.
        taskTypeMax.put(key, value);
    }

    /**
     *
     *It checks that for this type of task it can be launched a new thread
     *
     * @param key the task type
     * @return return true if a new thread can be launched otherwise false
     */
    protected  boolean checkPermissionForNewThread(int key) {

        boolean result = false;
        // Throws NullPointerException for a type not set up in the constructor.
        int maxThreadPossible = taskTypeMax.get(key);
        int numberThreadsSpwaned = 0;
        //if the type queue is different to the local operation queue then we sum the
        //number of threads of all the types except the local operation one
        if(key != TaskType.TYPE_LOCAL_OPERATION){
            Iterator itr = taskTypeCount.entrySet().iterator();
            Map.Entry mEntry;
            while(itr.hasNext()){
                mEntry = (Map.Entry) itr.next();
                if(!mEntry.getKey().equals(TYPE_LOCAL_OPERATION)){
                    numberThreadsSpwaned +=(int) mEntry.getValue();
                }
            }
        }
        // Example with maxThreadCount 3: downloads 2 and upload 1 sum to 3, so a share is refused
        // even though its own limit is unlimited. A local operation is allowed at count 4 and
        // refused at count 5.
        if(maxThreadCount > numberThreadsSpwaned && maxThreadPossible > taskTypeCount.get(key)){
            // A true result reserves the slot. The caller must call removeTaskFromCount when the
            // task ends, or the count never drops.
            taskTypeCount.put(key, taskTypeCount.get(key) + 1);
            result = true;
        }
        return result;
    }

    /**
     * Remove for the specified type one task from the count
     */
    protected void removeTaskFromCount(int taskType) {
        // Clamped at 0, so an extra removal cannot make the count negative and grant an extra
        // slot.
        taskTypeCount.put(taskType, (taskTypeCount.get(taskType) > 0)?(taskTypeCount.get(taskType) - 1):0);
    }

}
