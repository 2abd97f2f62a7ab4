/*
 * Keeps a site's locator strings: a default, plus optional overrides per task type, checked
 * together at class level by LocatorConstraint.
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.overview.validator.LocatorConstraint;
import ru.brivaren.melbet.scraper.common.domain.TaskType;

@Validated
@Getter
@Setter
@LocatorConstraint
public class LocatorProperties {

	private String defaultValue;
	private Map<TaskType, String> types;
}
