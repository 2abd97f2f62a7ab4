/*
 * Value object built with a builder for one scraped category: its url, a name held as a list of
 * strings, and the showcase odds names.
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class ParsedCategory {
    String url;
    List<String> name;
    List<String> showcaseOddsNames;


}
