/*
 * Names the Xbet parser classes for all three roles, and, unlike the Marathon meta, also supplies
 * a categories parser class. The overview, details and categories classes each come from the xbet
 * parser package and extend the matching abstract base.
 */
package ru.brivaren.melbet.scraper.manager.parser.meta;

import ru.brivaren.melbet.scraper.manager.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;
import ru.brivaren.melbet.scraper.manager.parser.xbet.XbetCategoriesParser;
import ru.brivaren.melbet.scraper.manager.parser.xbet.XbetDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.xbet.XbetOverviewParser;

public class XbetParserMeta implements ParserMeta {
  @Override
  public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
    return XbetOverviewParser.class;
  }

  @Override
  public Class<? extends AbstractDetailsParser> getDetailsParserClass() {
    return XbetDetailsParser.class;
  }

  @Override
  public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
    return XbetCategoriesParser.class;
  }
}
