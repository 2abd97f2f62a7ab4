/*
 * Immutable value holding a category's URL, name parts and showcase odds names, built through
 * Lombok's builder and compared by field values.
 */
package ru.brivaren.melbet.scraper.output.processor.domain.pageobjects;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public class ParsedCategory {
    private final String url;
    private final List<String> name;
    private final List<String> showcaseOddsNames;
}
