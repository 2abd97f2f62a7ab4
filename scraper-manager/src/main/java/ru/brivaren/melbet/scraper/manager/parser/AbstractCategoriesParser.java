/*
 * Base for parsers that turn a fetched page plus its URL into a stream of categories, sharing the
 * configured domain with every subclass.
 */
package ru.brivaren.melbet.scraper.manager.parser;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.Category;

public abstract class AbstractCategoriesParser {

  protected final ParsingProperties.Domain domain;

  public AbstractCategoriesParser(ParsingProperties.Domain domain) {
    this.domain = domain;
  }

  public abstract Stream<Category> parse(final Document document, final String targetUrl);
}
