/*
 * Immutable bundle of a domain, sport id, requested and redirected URLs, and page HTML, created
 * through the builder or the all-args constructor.
 */
package ru.brivaren.melbet.scraper.output.processor.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import ru.brivaren.melbet.overview.pageobjects.Domain;

/**
 * Контекст для парсинга события.
 */
@Getter
@AllArgsConstructor
@Builder
public class ParsingTarget {

	private final Domain domain;
	private final String sportId;
	private final String url;
	private final String redirectedUrl;
	private final String html;
	
}
