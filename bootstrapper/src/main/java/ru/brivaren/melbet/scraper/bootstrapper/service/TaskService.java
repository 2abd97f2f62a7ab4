/*
 * Contract for handing out scraper tasks through Redis: storing a task, assigning it to the
 * single-task set or to one scraper's monitoring set, reading each scraper's assignments, and
 * removing tasks again.
 */
package ru.brivaren.melbet.scraper.bootstrapper.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.bootstrapper.domain.Scraper;

public interface TaskService {

    void delegateSingleTask(ScraperTaskProperties.Task task);

    void delegateMonitoringTask(ScraperTaskProperties.Task task, String scraperId);

    void saveTask(ScraperTaskProperties.Task task);

    void freeScrapersFromMonitoringTasks(List<Scraper> scrapers);
    void freeScrapersFromMonitoringTask(Set<Scraper> scrapers, String taskId);

    Map<Scraper, Set<String>> getCurrentMonitoringTaskIds(Collection<Scraper> scrapers);

    void rejectSingleTask(String taskId);
}
