/*
 * Base for parsers that turn a jsoup Document into a stream of ParsedEvent, giving subclasses
 * domain settings and a reference time through the generated constructor.
 */
package ru.brivaren.melbet.scraper.output.processor.parser;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import lombok.RequiredArgsConstructor;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.pageobjects.ParsedEvent;

@RequiredArgsConstructor
public abstract class AbstractOverviewParser {

    protected final ParsingProperties.Domain domain;
    /**
     * Final, so one instance uses the same moment for every parse call.
     */
    protected final LocalDateTime now;

    public abstract Stream<ParsedEvent> parse(Document document);
}
