/*
 * Triggers metrics collection every 2000 milliseconds after a configured initial delay.
 */
package ru.brivaren.melbet.scraper.bootstrapper.schedule;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.bootstrapper.metrics.ScraperMetricsCollector;

@Slf4j
@Component
@RequiredArgsConstructor
public class ScraperMetricsScheduler {

    /**
     * Milliseconds, shared by the schedule and the startup log line.
     */
    private static final long SCHEDULING_FIXED_RATE = 2000;

    private final ScraperMetricsCollector scraperMetricsCollector;

    @PostConstruct
    void init() {
        log.info("Scheduled metrics collection with every {} mills", SCHEDULING_FIXED_RATE);
    }

    /**
     * fixedRate counts from each run's start, so a collection that takes longer than two seconds
     * is followed by the next one straight away.
     */
    @Scheduled(fixedRate = SCHEDULING_FIXED_RATE,
            initialDelayString = "${scraper.task.initialDelay}")
    void runMetricsCollecting() {
        scraperMetricsCollector.collectMetrics();
    }

}
