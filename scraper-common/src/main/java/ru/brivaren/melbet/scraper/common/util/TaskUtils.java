package ru.brivaren.melbet.scraper.common.util;

/**
 * Redis keys of the tasks, shared with the scraper workers.
 */
public final class TaskUtils {

    /**
     * Set of single task ids waiting for any scraper.
     */
    public static final String ONEOFF_SET_KEY = "oneoff";
    /**
     * Set of the ids of all monitoring tasks.
     */
    public static final String MONITORING_SET_KEY = "monitoring";
    /**
     * Hash of host id to the epoch seconds of its last heartbeat, written by the scrapers.
     */
    public static final String HEARTBEATS_HASH_KEY = "heartbeats";

    private TaskUtils() {
    }

    /**
     * Hash of one task's fields, e.g. "task:abc".
     */
    public static String taskHASHKey(final String taskId) {
        return String.format("task:%s", taskId);
    }

    /**
     * Set of the monitoring task ids held by one scraper host, e.g. "host:a:tasks".
     */
    public static String hostTasksSETKey(final String hostId) {
        return String.format("host:%s:tasks", hostId);
    }
}
