/*
 * Binds scraper.task into two required groups, single and monitoring, each with a validated cron
 * expression and a non-empty task list that the schedulers read on each run. Tasks also serialize
 * to JSON without null fields or the id.
 */
package ru.brivaren.melbet.scraper.manager.configuration.app;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.scraper.manager.domain.TaskType;
import ru.brivaren.melbet.scraper.manager.serializer.StringBooleanSerializer;
import ru.brivaren.melbet.scraper.manager.validator.CronConstraint;

@Getter
@Setter
@Validated
@ConfigurationProperties("scraper.task")
public class ScraperTaskProperties {

    @NotNull
    private TaskGroup single;

    @NotNull
    private TaskGroup monitoring;

    @Getter
    @Setter
    public static class TaskGroup {

        @NotBlank
        @CronConstraint
        private String cron;

        @NotEmpty
        private List<Task> list;

    }

    @ToString
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Task {

        /**
         * Required when binding, but left out of the task's JSON form.
         */
        @NotBlank
        @JsonIgnore
        private String id;

        @NotBlank
        private String url;

        @Size(min = 1)
        private String locator;

        /**
         * Written as the string "true" or "false"; a null value is dropped by NON_NULL.
         */
        @JsonSerialize(using = StringBooleanSerializer.class)
        private Boolean isActive;

        @NotNull
        private TaskType taskType;

    }

}
