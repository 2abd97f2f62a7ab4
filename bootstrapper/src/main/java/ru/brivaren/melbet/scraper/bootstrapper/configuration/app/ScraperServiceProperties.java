/*
 * Binds the scraper.redis settings that name the Redis keys used by the scraper and task services,
 * plus the heartbeat timeout. Spring fills the fields through the setters, and @Validated makes
 * startup fail if a key name is blank or the interval is missing.
 */
package ru.brivaren.melbet.scraper.bootstrapper.configuration.app;

import java.time.Duration;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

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

    @NotNull
    private Duration maxHeartBeatInterval;

    public String getSingleTaskSet() {
        return singleTaskSet;
    }

    public String getMonitoringTaskSetPrefix() {
        return monitoringTaskSetPrefix;
    }

    public String getHeartBeatValuePrefix() {
        return heartBeatValuePrefix;
    }

    public String getTaskHash() {
        return taskHash;
    }

    public Duration getMaxHeartBeatInterval() {
        return maxHeartBeatInterval;
    }

    public void setSingleTaskSet(String singleTaskSet) {
        this.singleTaskSet = singleTaskSet;
    }

    public void setMonitoringTaskSetPrefix(String monitoringTaskSetPrefix) {
        this.monitoringTaskSetPrefix = monitoringTaskSetPrefix;
    }

    public void setHeartBeatValuePrefix(String heartBeatValuePrefix) {
        this.heartBeatValuePrefix = heartBeatValuePrefix;
    }

    public void setTaskHash(String taskHash) {
        this.taskHash = taskHash;
    }

    public void setMaxHeartBeatInterval(Duration maxHeartBeatInterval) {
        this.maxHeartBeatInterval = maxHeartBeatInterval;
    }
}
