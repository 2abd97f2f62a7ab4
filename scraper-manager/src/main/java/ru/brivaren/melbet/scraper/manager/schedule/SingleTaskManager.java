/*
 * On each tick of the scraper.task.single.cron schedule, passes every configured single task to
 * TaskService for delegation, and logs that cron expression once at startup.
 */
package ru.brivaren.melbet.scraper.manager.schedule;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.manager.service.TaskService;

@Component
@AllArgsConstructor
public class SingleTaskManager {

    private static final Logger log = LoggerFactory.getLogger(SingleTaskManager.class);

    private final TaskService taskService;

    private final ScraperTaskProperties scraperTaskProperties;

    @PostConstruct
    void init() {
        log.info("Scheduled single task with cron expression: {}", scraperTaskProperties.getSingle().getCron());
    }

    @Scheduled(cron = "${scraper.task.single.cron}")
    public void manage() {
        for (ScraperTaskProperties.Task task: scraperTaskProperties.getSingle().getList()) {
            // Each task has its own try block, so one failed delegation is logged and the loop
            // continues with the remaining tasks instead of ending the run.
            try {
                taskService.delegateSingleTask(task);
            } catch (Exception e) {
                // The exception is passed after the last placeholder's argument, so SLF4J logs its
                // stack trace.
                log.error("Couldn't manage task {} ", task, e);
            }

        }
    }

}
