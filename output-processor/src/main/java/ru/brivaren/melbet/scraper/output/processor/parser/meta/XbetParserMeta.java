/*
 * Supplies another site's parser set: fixed overview and categories parser classes plus details
 * parsers looked up by sport id. Only football has a details parser, registered once in the static
 * initializer and shared by every caller.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.meta;

import java.util.HashMap;
import java.util.Map;

import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractOverviewParser;
import ru.brivaren.melbet.scraper.output.processor.parser.xbet.XbetCategoriesParser;
import ru.brivaren.melbet.scraper.output.processor.parser.xbet.XbetOverviewParser;
import ru.brivaren.melbet.xparser.XFootballMatchDetails;

public class XbetParserMeta implements ParserMeta {
    private static final Map<String, EventDetailsParser> DETAILS_PARSERS = new HashMap<>();

    static {
        DETAILS_PARSERS.put("football", new XFootballMatchDetails());
    }

    @Override
    public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
        return XbetOverviewParser.class;
    }

    @Override
    public EventDetailsParser getDetailsParser(String sportId) {
        // Any other sport id, or null, returns null, so callers must cope with sports that have no
        // details parser.
        return DETAILS_PARSERS.get(sportId);
    }

    @Override
    public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
        return XbetCategoriesParser.class;
    }
}
