/*
 * Supplies one site's parser set: a fixed overview parser class, per-sport details parser
 * instances looked up by sport id, and a null categories parser class. The details map is filled
 * once in the static initializer and only read afterwards, so every caller shares the same parser
 * instances.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.meta;

import java.util.HashMap;
import java.util.Map;

import ru.brivaren.melbet.mparser.FootballMatchDetails;
import ru.brivaren.melbet.mparser.TennisMatchDetails;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractOverviewParser;
import ru.brivaren.melbet.scraper.output.processor.parser.marathon.MarathonOverviewParser;

public class MarathonParserMeta implements ParserMeta {
    private static final Map<String, EventDetailsParser> DETAILS_PARSERS = new HashMap<>();

    static {
        DETAILS_PARSERS.put("football", new FootballMatchDetails());
        DETAILS_PARSERS.put("tennis", new TennisMatchDetails());
    }

    @Override
    public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
        return MarathonOverviewParser.class;
    }

    @Override
    public EventDetailsParser getDetailsParser(String sportId) {
        // Any id other than football or tennis, including null, gets null from HashMap.get.
        return DETAILS_PARSERS.get(sportId);
    }

    @Override
    public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
        return null;
    }
}
