/*
 * Putting this on a configuration class imports MetricsConfiguration, which scans for the metric
 * beans and supplies the meter registry.
 */
package ru.brivaren.melbet.metrics;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(MetricsConfiguration.class)
@Documented
public @interface EnableMetrics {
}
