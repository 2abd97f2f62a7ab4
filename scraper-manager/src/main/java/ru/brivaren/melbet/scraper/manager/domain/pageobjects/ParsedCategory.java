/*
 * Immutable value describing one parsed category: its URL, its name as a list of strings, and
 * showcase odds names.
 */
package ru.brivaren.melbet.scraper.manager.domain.pageobjects;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public class ParsedCategory {
    private final String url;
    private final List<String> name;
    private final List<String> showcaseOddsNames;
}
