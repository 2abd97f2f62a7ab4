/*
 * Spring configuration that scans this package and its subpackages for metric beans and provides a
 * Prometheus-backed meter registry.
 */
package ru.brivaren.melbet.metrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "ru.brivaren.melbet.metrics")
public class MetricsConfiguration {

    /**
     * Created only when the context has no other MeterRegistry bean; it publishes to the shared
     * default Prometheus collector registry and uses the system clock.
     */
    @Bean
    @ConditionalOnMissingBean
    public MeterRegistry meterRegistry() {
        return new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, CollectorRegistry.defaultRegistry, Clock.SYSTEM);
    }

}
