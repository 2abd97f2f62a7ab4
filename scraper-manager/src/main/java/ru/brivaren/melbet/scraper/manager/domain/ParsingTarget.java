/*
 * Immutable bundle of a fetched page's HTML, its URL and the matching configured domain, handed to
 * parsing.
 */
package ru.brivaren.melbet.scraper.manager.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;

@Getter
@Builder
@AllArgsConstructor
public class ParsingTarget {
    private final ParsingProperties.Domain domain;
    private final String url;
    private final String html;
}
