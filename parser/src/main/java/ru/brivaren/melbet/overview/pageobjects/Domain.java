/*
 * Holds one configured site: its url, live path, locator settings and which ParserMeta
 * implementation to use. Validation requires a non-blank live path and a non-null parser class and
 * locator, and it cascades into the locator.
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.overview.meta.ParserMeta;
import ru.brivaren.melbet.scraper.common.domain.TaskType;

@Validated
@Getter
@Setter
@ToString
public class Domain {

	private String url;

	@NotBlank
	private String livePath;

	@NotNull
	private Class<? extends ParserMeta> parserMetaClass;

	@Valid
	@NotNull
	private LocatorProperties locator;

	/**
	 * Creates a new ParserMeta on every call through the public no-argument constructor; a class
	 * without one fails with NoSuchMethodException.
	 */
	public ParserMeta getParserMeta()
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return parserMetaClass.getConstructor().newInstance();
	}

	/**
	 * A null types map is treated as empty, and a task type with no entry falls back to
	 * defaultValue. For example, with only defaultValue set, every task type gets that default.
	 */
	public String getLocatorByTaskType(TaskType taskType) {
		return Optional.ofNullable(locator.getTypes()).orElse(Collections.emptyMap())
				.getOrDefault(taskType, locator.getDefaultValue());
	}
}
