/*
 * Boots the whole application on a random port with scheduling turned off, then reads the
 * actuator's Prometheus endpoint to check that the static task gauge and the Redis key gauge are
 * registered with the application's app label.
 */
package ru.brivaren.melbet.scraper.bootstrapper;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Starts the program with the shipped application.yml; scheduling is switched off so the run
 * leaves Redis alone.
 */
@AutoConfigureMetrics
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.scheduling.enabled=false")
class ScraperBootstrapperApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsWithShippedSettingsAndExposesGauges() {
        // Only the series names with their label sets are checked, not their values, since no
        // scheduled job has filled Redis.
        assertThat(rest.getForObject("/actuator/prometheus", String.class))
                .contains("task_static_count{app=\"bootstrapper\",}", "redis_keys_count{app=\"bootstrapper\",}");
    }
}
