/*
 * Binds and validates the scraper.redis settings, which are four non-blank names or prefixes and a
 * required longest heartbeat interval; binding fails at startup if any is missing.
 */
package ru.brivaren.melbet.scraper.manager.configuration.app;

import java.time.Duration;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Getter
@Setter
@Validated
@ConfigurationProperties("scraper.redis")
public class ScraperServiceProperties {

    @NotBlank
    private String singleTaskSet;

    @NotBlank
    private String monitoringTaskSetPrefix;

    @NotBlank
    private String heartBeatValuePrefix;

    @NotBlank
    private String taskHash;

    /**
     * Bound with Spring's Duration conversion, so values such as 30s or PT30S are accepted.
     */
    @NotNull
    private Duration maxHeartBeatInterval;

}
