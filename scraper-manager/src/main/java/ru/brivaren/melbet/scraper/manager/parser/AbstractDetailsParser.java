/*
 * Base for parsers that read one event's page into a ParsedDetailedEvent.
 */
package ru.brivaren.melbet.scraper.manager.parser;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;

public abstract class AbstractDetailsParser {

  public abstract ParsedDetailedEvent parse(Document document);
}
