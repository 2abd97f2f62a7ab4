/*
 * Declares one abstract method that turns a jsoup HTML Document into a ParsedDetailedEvent.
 */
package ru.brivaren.melbet.scraper.output.processor.parser;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.output.processor.domain.ParsedDetailedEvent;

public abstract class AbstractDetailsParser {
    /**
     * Each subclass supplies all extraction logic, since this base class holds no state.
     */
    public abstract ParsedDetailedEvent parse(Document document);
}
