/*
 * Enables Spring's handling of @Scheduled methods only when app.scheduling.enabled is true or
 * unset; any other value leaves scheduling off.
 */
package ru.brivaren.melbet.scraper.bootstrapper.configuration.scheduling;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@ConditionalOnProperty(
        value = "app.scheduling.enabled",
        havingValue = "true",
        matchIfMissing = true
)
@Configuration
public class SchedulingConfiguration {

}
