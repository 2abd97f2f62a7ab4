/*
 * Overview and categories parsers come back as classes for the caller to instantiate, while the
 * details parser comes back as a ready instance chosen by sport id.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.meta;

import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractOverviewParser;

public interface ParserMeta {
    Class<? extends AbstractOverviewParser> getOverviewParserClass();
    EventDetailsParser getDetailsParser(String sportId);
    Class<? extends AbstractCategoriesParser> getCategoriesParser();
}
