/*
 * Hands each configured single task to the static task service on a fixed delay, once ProxyManager
 * reports that proxies have been published. Unlike the monitoring manager, every task gets its own
 * try block. A Redis outage or other failure for one task is logged, and the loop moves on to the
 * next.
 */
package ru.brivaren.melbet.scraper.bootstrapper.schedule;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;

@Slf4j
@Component
@RequiredArgsConstructor
public class SingleTaskManager {

    private final StaticTaskService staticTaskService;
    private final ScraperTaskProperties scraperTaskProperties;
    private final ProxyManager proxyManager;

    @PostConstruct
    void init() {
        log.info("Scheduled single task with fixed delay: {}",
                scraperTaskProperties.getSingle().getFixedDelay());
    }

    @Scheduled(fixedDelayString = "${scraper.task.single.fixedDelay}",
            initialDelayString = "${scraper.task.initialDelay}")
    public void manage() {
        if (proxyManager.areProxiesInitialized()) {
            // Tasks are delegated again on every run, in configuration order; an empty list makes
            // the run a no-op.
            for (final Task task : scraperTaskProperties.getSingle().getList()) {
                try {
                    staticTaskService.delegateSingleTask(task);
                    log.debug("Single task '{}' delegated", task.getId());
                } catch (JedisConnectionException e) {
                    log.warn("Couldn't connect to redis: {}", e.getMessage());
                } catch (Exception e) {
                    // The task itself is logged with the full stack trace, not only its id.
                    log.error("Couldn't manage task {} ", task, e);
                }
            }
        } else {
            log.info("Proxies are not ready yet, skipping task initialization.");
        }
    }

}
