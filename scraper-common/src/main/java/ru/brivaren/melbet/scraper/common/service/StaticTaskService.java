/*
 * Contract for handing one single task over to the scrapers.
 */
package ru.brivaren.melbet.scraper.common.service;

import ru.brivaren.melbet.scraper.common.domain.Task;

public interface StaticTaskService {

    void delegateSingleTask(Task task);
}
