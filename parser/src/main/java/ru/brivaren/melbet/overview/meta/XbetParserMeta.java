/*
 * Builds the same kind of bundle as the Marathon descriptor, but wired to the X-prefixed details
 * parsers and the Xbet overview and categories parser classes. The sport id keys are identical in
 * both descriptors, so a caller can switch sites without changing the ids it passes.
 */
package ru.brivaren.melbet.overview.meta;

import java.util.HashMap;
import java.util.Map;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.xbet.XbetCategoriesParser;
import ru.brivaren.melbet.overview.xbet.XbetOverviewParser;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.xparser.XBaseballMatchDetails;
import ru.brivaren.melbet.xparser.XBasketballMatchDetails;
import ru.brivaren.melbet.xparser.XFootballMatchDetails;
import ru.brivaren.melbet.xparser.XIcehockeyMatchDetails;
import ru.brivaren.melbet.xparser.XTennisMatchDetails;
import ru.brivaren.melbet.xparser.XVolleyballMatchDetails;

public class XbetParserMeta implements ParserMeta {

    /**
     * Static and filled once when the class loads, so the parser objects are shared by every
     * instance and by every caller that looks up the same sport.
     */
    private static final Map<String, EventDetailsParser> DETAILS_PARSERS = new HashMap<>();

    static {
        DETAILS_PARSERS.put("football", new XFootballMatchDetails());
        DETAILS_PARSERS.put("tennis", new XTennisMatchDetails());
        DETAILS_PARSERS.put("volleyball", new XVolleyballMatchDetails());
        DETAILS_PARSERS.put("basketball", new XBasketballMatchDetails());
        DETAILS_PARSERS.put("baseball", new XBaseballMatchDetails());
        DETAILS_PARSERS.put("icehockey", new XIcehockeyMatchDetails());
    }

    @Override
    public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
        return XbetOverviewParser.class;
    }

    @Override
    public EventDetailsParser getDetailsParser(String sportId) {
        // Returns null for a sport id with no entry; callers must handle that rather than expect
        // an exception.
        return DETAILS_PARSERS.get(sportId);
    }

    @Override
    public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
        return XbetCategoriesParser.class;
    }
}
