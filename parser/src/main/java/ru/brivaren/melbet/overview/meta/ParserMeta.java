/*
 * Describes what a site contributes: the classes of its overview and categories parsers, and a
 * details parser instance chosen by sport id.
 */
package ru.brivaren.melbet.overview.meta;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.parser.EventDetailsParser;

public interface ParserMeta {

	Class<? extends AbstractOverviewParser> getOverviewParserClass();

	EventDetailsParser getDetailsParser(String sportId);

	Class<? extends AbstractCategoriesParser> getCategoriesParser();

}
