/*
 * Base for site parsers that turn an overview page into events of one sport, keeping the domain
 * for links and a reference time used to fill in missing date parts.
 */
package ru.brivaren.melbet.overview;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

@AllArgsConstructor
public abstract class AbstractOverviewParser {
    @Getter
    private final Domain domain;
    @Getter
    private final LocalDateTime now;

    public abstract Stream<ParsedEvent> parse(Document document, String redirectedToUrl, String sportId);
}
