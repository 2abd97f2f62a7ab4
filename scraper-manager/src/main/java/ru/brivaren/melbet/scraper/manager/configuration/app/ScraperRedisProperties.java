/*
 * Binds the two Redis name settings under the "scraper.redis" prefix into a bean that Spring
 * validates as non-blank when it binds them.
 */
package ru.brivaren.melbet.scraper.manager.configuration.app;

import javax.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Spring Boot's relaxed binding fills each field through its setter, so a property such as
 * scraper.redis.task-hash sets taskHash.
 */
@ConfigurationProperties("scraper.redis")
@Validated
public class ScraperRedisProperties {

    @NotBlank
    private String singleTaskSet;

    @NotBlank
    private String taskHash;

    public String getSingleTaskSet() {
        return singleTaskSet;
    }

    public String getTaskHash() {
        return taskHash;
    }

    public void setSingleTaskSet(String singleTaskSet) {
        this.singleTaskSet = singleTaskSet;
    }

    public void setTaskHash(String taskHash) {
        this.taskHash = taskHash;
    }

}
