/*
 * Names the parser classes used for the Marathon source, with an overview parser and a details
 * parser, but no categories parser class.
 */
package ru.brivaren.melbet.scraper.manager.parser.meta;

import ru.brivaren.melbet.scraper.manager.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;
import ru.brivaren.melbet.scraper.manager.parser.marathon.MarathonDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.marathon.MarathonOverviewParser;

public class MarathonParserMeta implements ParserMeta {

  @Override
  public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
    return MarathonOverviewParser.class;
  }

  @Override
  public Class<? extends AbstractDetailsParser> getDetailsParserClass() {
    return MarathonDetailsParser.class;
  }

  @Override
  public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
    // Returns null instead of a class, so callers of this method get no categories parser class
    // for this source.
    return null;
  }
}
