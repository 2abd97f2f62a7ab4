/*
 * Turns on metrics support and registers a WorkerMetrics bean, but only when the "test" profile is
 * not active.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.metrics;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import ru.brivaren.melbet.metrics.EnableMetrics;
import ru.brivaren.melbet.metrics.worker.WorkerMetrics;

@Configuration
@Profile("!test")
@EnableMetrics
public class MetricsConfiguration {
	
	@Bean
	WorkerMetrics workerMetrics() {
		return new WorkerMetrics();
	}

}
