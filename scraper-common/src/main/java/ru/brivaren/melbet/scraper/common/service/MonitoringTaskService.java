package ru.brivaren.melbet.scraper.common.service;

import ru.brivaren.melbet.scraper.common.domain.Task;

public interface MonitoringTaskService {

    /**
     * Stores the task and adds its id to the monitoring tasks; the hosts get it at the next
     * bringOrder.
     */
    void saveTask(Task task);

    /**
     * Drops the task sets of dead hosts and the ids no longer monitored from the sets of alive
     * hosts, then gives every unheld monitoring task to the alive host holding fewest.
     */
    void bringOrder();

    /**
     * Removes the task from the monitoring tasks and from every host, and deletes its hash, in one
     * transaction.
     */
    void deleteTask(String taskId);
}
