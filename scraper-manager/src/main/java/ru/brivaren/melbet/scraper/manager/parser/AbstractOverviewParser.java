/*
 * Base for parsers that turn a listing page into a stream of ParsedEvent. Each instance holds the
 * configured domain and one fixed now value that subclasses use to complete partial dates.
 */
package ru.brivaren.melbet.scraper.manager.parser;

import java.time.LocalDateTime;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;

public abstract class AbstractOverviewParser {

  protected final ParsingProperties.Domain domain;
  /**
   * Set once at construction, so every event from one instance is dated against the same moment.
   */
  protected final LocalDateTime now;

  public AbstractOverviewParser(ParsingProperties.Domain domain, LocalDateTime now) {
    this.domain = domain;
    this.now = now;
  }

  public abstract Stream<ParsedEvent> parse(Document document);
}
