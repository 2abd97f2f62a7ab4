/*
 * Contract for turning a scraped page, described by a ParsingTarget, into overview events keyed by
 * id, event details, or a list of sport categories.
 */
package ru.brivaren.melbet.scraper.output.processor.service;

import java.util.List;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;

public interface ParsingService {
    SportEventMap parseOverview(final ParsingTarget parsingTarget);

    ParsedEventDetails parseDetails(final ParsingTarget parsingTarget);

    List<Category> parseCategories(final ParsingTarget parsingTarget);
}
