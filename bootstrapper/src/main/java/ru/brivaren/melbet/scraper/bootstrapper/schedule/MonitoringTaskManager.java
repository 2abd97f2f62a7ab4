/*
 * Seeds the monitoring tasks listed in configuration and then orders them, on a fixed delay. It
 * does nothing until ProxyManager has written proxies to Redis, so no task is seeded before a
 * proxy refresh has succeeded.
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
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;

@Slf4j
@Component
@RequiredArgsConstructor
public class MonitoringTaskManager {

    private final MonitoringTaskService monitoringTaskService;
    private final ScraperTaskProperties scraperTaskProperties;
    private final ProxyManager proxyManager;


    @PostConstruct
    void init() {
        log.info("Scheduled monitoring task with fixed delay: {}",
                scraperTaskProperties.getMonitoring().getFixedDelay());
    }

    @Scheduled(fixedDelayString = "${scraper.task.monitoring.fixedDelay}",
            initialDelayString = "${scraper.task.initialDelay}")
    public void manage() {
        // The flag becomes true after the first successful proxy write and never goes back to
        // false.
        if (proxyManager.areProxiesInitialized()) {
            try {
                // Every run saves all seed tasks again; one failing save aborts the rest and skips
                // bringOrder, since the whole loop shares one try block.
                for (final Task task : scraperTaskProperties.getMonitoring().getList()) {
                    monitoringTaskService.saveTask(task);
                    log.info("Saved seed monitoring task {}", task.getId());
                }
                monitoringTaskService.bringOrder();
            } catch (JedisConnectionException e) {
                log.warn("Couldn't connect to redis: {}", e.getMessage());
            } catch (Exception e) {
                log.error("Couldn't manage monitoring tasks", e);
            }
        } else {
            log.info("Proxies are not ready yet, skipping task initialization.");
        }
    }

}
