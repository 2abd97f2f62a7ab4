/*
 * Periodically asks the monitoring task service to bring its tasks into order. The configured
 * fixed delay runs from the end of one run to the start of the next. Redis connection failures are
 * logged as warnings, so the run simply ends and the next one is tried later.
 */
package ru.brivaren.melbet.scraper.bootstrapper.schedule;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import redis.clients.jedis.exceptions.JedisConnectionException;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;

@Slf4j
@Component
@RequiredArgsConstructor
public class BringOrderScheduler {

    private final MonitoringTaskService monitoringTaskService;
    private final ScraperTaskProperties scraperTaskProperties;


    @PostConstruct
    void init() {
        log.info("Scheduled bringOrder task with fixed delay: {}",
                scraperTaskProperties.getBringOrder().getFixedDelay());
    }

    /**
     * Any exception other than a Redis connection failure is not caught here.
     */
    @Scheduled(fixedDelayString = "${scraper.task.bringOrder.fixedDelay}",
            initialDelayString = "${scraper.task.initialDelay}")
    public void executeBringOrder() {
        try {
            monitoringTaskService.bringOrder();
        } catch (JedisConnectionException e) {
            log.warn("Couldn't connect to redis: {}", e.getMessage());
        }
    }

}
