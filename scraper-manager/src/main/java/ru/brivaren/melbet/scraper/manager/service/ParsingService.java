/*
 * Turns the HTML held in a ParsingTarget into one of three results: an event overview, the odds of
 * one event, or a list of categories.
 */
package ru.brivaren.melbet.scraper.manager.service;

import java.util.List;

import ru.brivaren.melbet.scraper.manager.domain.Category;
import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.manager.domain.SportEventMap;

public interface ParsingService {
    SportEventMap parseOverview(ParsingTarget parsingTarget);

    ParsedDetailedEvent parseDetails(ParsingTarget parsingTarget);

    List<Category> parseCategories(ParsingTarget parsingTarget);
}
