/*
 * Supplies the parser set for one betting site: the overview and categories parsers are handed
 * back as class objects for the caller to instantiate, while the per-sport details parsers are
 * single shared instances. These are created once in a static block and looked up by sport id
 * string.
 */
package ru.brivaren.melbet.overview.meta;

import java.util.HashMap;
import java.util.Map;

import ru.brivaren.melbet.mparser.BaseballMatchDetails;
import ru.brivaren.melbet.mparser.BasketballMatchDetails;
import ru.brivaren.melbet.mparser.FootballMatchDetails;
import ru.brivaren.melbet.mparser.IcehockeyMatchDetails;
import ru.brivaren.melbet.mparser.TennisMatchDetails;
import ru.brivaren.melbet.mparser.VolleyballMatchDetails;
import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.marathon.MarathonCategoriesParser;
import ru.brivaren.melbet.overview.marathon.MarathonOverviewParser;
import ru.brivaren.melbet.parser.EventDetailsParser;

public class MarathonParserMeta implements ParserMeta {

	/**
	 * Filled once at class load and not modified afterwards, so every MarathonParserMeta instance
	 * shares the same six parser objects.
	 */
	private static final Map<String, EventDetailsParser> DETAILS_PARSERS = new HashMap<>();

	static {
		DETAILS_PARSERS.put("football", new FootballMatchDetails());
		DETAILS_PARSERS.put("tennis", new TennisMatchDetails());
		DETAILS_PARSERS.put("volleyball", new VolleyballMatchDetails());
		DETAILS_PARSERS.put("basketball", new BasketballMatchDetails());
		DETAILS_PARSERS.put("baseball", new BaseballMatchDetails());
		DETAILS_PARSERS.put("icehockey", new IcehockeyMatchDetails());
	}

	@Override
	public Class<? extends AbstractOverviewParser> getOverviewParserClass() {
		return MarathonOverviewParser.class;
	}

	@Override
	public EventDetailsParser getDetailsParser(String sportId) {
		// Lookup is exact and case-sensitive, so any id outside the six keys gives null, e.g.
		// "hockey" rather than "icehockey".
		return DETAILS_PARSERS.get(sportId);
	}

	@Override
	public Class<? extends AbstractCategoriesParser> getCategoriesParser() {
		return MarathonCategoriesParser.class;
	}
}
