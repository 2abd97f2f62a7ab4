package ru.brivaren.melbet.scraper.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import ru.brivaren.melbet.scraper.common.serializer.StringBooleanSerializer;

/**
 * A scraper task. Its fields other than the id are stored as the string fields of the task hash in
 * Redis; the id names the hash and fills the task sets.
 */
@ToString
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task {

    @NotBlank
    @JsonIgnore
    private String id;

    @NotBlank
    private String url;

    @Size(min = 1)
    private String locator;

    @JsonSerialize(using = StringBooleanSerializer.class)
    private Boolean isActive;

    @NotNull
    private TaskType taskType;

    private String sportId;

}
