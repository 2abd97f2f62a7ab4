/*
 * Gives, for one source, the concrete classes of its overview, details and categories parsers, so
 * the parser types can be chosen per source.
 */
package ru.brivaren.melbet.scraper.manager.parser.meta;

import ru.brivaren.melbet.scraper.manager.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;

public interface ParserMeta {
  Class<? extends AbstractOverviewParser> getOverviewParserClass();

  Class<? extends AbstractDetailsParser> getDetailsParserClass();

  Class<? extends AbstractCategoriesParser> getCategoriesParser();
}
