package ru.brivaren.melbet.scraper.manager.schedule;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.manager.domain.Scraper;
import ru.brivaren.melbet.scraper.manager.service.ScraperService;
import ru.brivaren.melbet.scraper.manager.service.TaskService;

@Component
@AllArgsConstructor
public class MonitoringTaskManager {

    private static final Logger log = LoggerFactory.getLogger(MonitoringTaskManager.class);

    private final TaskService taskService;

    private final ScraperService scraperService;

    private final ScraperTaskProperties scraperTaskProperties;

    @PostConstruct
    void init() {
        log.info("Scheduled monitoring task with cron expression: {}", scraperTaskProperties.getMonitoring().getCron());
    }

    @Scheduled(cron = "${scraper.task.monitoring.cron}")
    public void manage() {
        try {
            // Получаю все currentMonitoring у всех скраперов
            Set<Scraper> scrapers = scraperService.getMonitoringScrapers();
            // Выдергиваю из currentMonitoring умерших скраперов
            List<Scraper> deadScrapers = scrapers.stream()
                    .filter(s -> !s.isAlive())
                    .collect(Collectors.toList());
            // Для каждого умершего скрапера очищаю currentMonitoring
            taskService.freeScrapersFromMonitoringTasks(deadScrapers);
            // Получаю все currentMonitoring, но уже без умерших скраперов
            List<Scraper> aliveScrapers = scrapers.stream()
                    .filter(Scraper::isAlive)
                    .collect(Collectors.toList());
            Map<Scraper, Set<String>> scraperToCurrentTaskIds = taskService.getCurrentMonitoringTaskIds(aliveScrapers);
            List<ScraperTaskProperties.Task> tasks = scraperTaskProperties.getMonitoring().getList();
            // id задач из конфигурации
            Set<String> taskIdsToDelegate = tasks.stream()
                    .map(ScraperTaskProperties.Task::getId)
                    .collect(Collectors.toSet());
            // Из активных задач выдергиваю set в один общий сет
            Set<String> actualTaskIds = new HashSet<>();
            scraperToCurrentTaskIds.forEach((k, v) -> {
                // Для каждого скрапера оставляю только актуальные id задач,
                // то есть те id, которые лежат в конфигурации и которые мы хотим распределить
                Set<String> outDatedTaskIds = v.stream()
                        .filter(taskId -> !taskIdsToDelegate.contains(taskId))
                        .collect(Collectors.toSet());
                Set<String> actualTaskIdsOfScraper = new HashSet<>(v);
                actualTaskIdsOfScraper.removeAll(outDatedTaskIds);
                actualTaskIds.addAll(actualTaskIdsOfScraper);
            });
            if (!aliveScrapers.isEmpty()) {
                Iterator<Scraper> scraperIterator = aliveScrapers.iterator();
                Iterator<ScraperTaskProperties.Task> taskIterator = tasks.iterator();
                while (taskIterator.hasNext()){
                    ScraperTaskProperties.Task task = taskIterator.next();
                    // Для каждой задачи из конфигурации обновляем задачу
                    taskService.updateTask(task);
                    if (actualTaskIds.contains(task.getId())) {
                        // Если задача уже добавлена в currentMonitoring, то исключается из распределения
                        continue;
                    }
                    if (!scraperIterator.hasNext()) {
                        scraperIterator = aliveScrapers.iterator();
                    }
                    Scraper scraper = scraperIterator.next();
                    // Если задача не была назначена, то назначаю задачу
                    taskService.delegateMonitoringTask(task, scraper.getId());
                }
            }
        } catch (Exception e) {
            log.error("Couldn't manage monitoring tasks", e);
        }
    }

}
