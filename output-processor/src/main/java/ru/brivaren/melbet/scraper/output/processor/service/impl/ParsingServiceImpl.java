/*
 * Implements ParsingService by parsing the target's HTML with jsoup and handing the document to a
 * parser that ParserFactory selects by domain. The details parser is selected by domain and sport,
 * and the overview parser additionally receives the current time. The details and categories
 * methods throw IllegalStateException when the factory returns no parser, and parseOverview
 * performs no such check.
 */
package ru.brivaren.melbet.scraper.output.processor.service.impl;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@Service
@AllArgsConstructor
public class ParsingServiceImpl implements ParsingService {
    private final ParserFactory parserFactory;

    @Override
    public SportEventMap parseOverview(final ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());

        // LocalDateTime.now() is evaluated once per call in the system default time zone, so each
        // page is parsed against the time of its own processing.
        var overviewParser = parserFactory.overviewParser(parsingTarget.getDomain(),
                LocalDateTime.now());

        // Every event is stamped with the target's sport id. If two events share an id, the merge
        // function keeps the first one, so for ids "X", "X", "Y" the map holds the first "X" and
        // "Y". The map is built through SportEventMap's no-argument constructor.
        return overviewParser.parse(doc, parsingTarget.getRedirectedUrl(), parsingTarget.getSportId())
                .map(e -> e.withSportId(parsingTarget.getSportId()))
                .collect(Collectors.toMap(ParsedEvent::getId, Function.identity(), (e1, e2) -> e1, SportEventMap::new));
    }

    @Override
    public ParsedEventDetails parseDetails(final ParsingTarget parsingTarget) {
        var detailsParser = parserFactory.detailsParser(parsingTarget.getDomain(), parsingTarget.getSportId());
        // Failing fast here gives a message naming the domain URL and sport.
        if (detailsParser == null) {
            throw new IllegalStateException(String.format("EventDetailsParser not found for " +
                    "domain \"%s\", sport \"%s\"", parsingTarget.getDomain().getUrl(), parsingTarget.getSportId()));
        }
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        return detailsParser.parse(doc, parsingTarget.getRedirectedUrl());
    }

    @Override
    public List<Category> parseCategories(final ParsingTarget parsingTarget) {
        var categoriesParser = parserFactory.categoriesParser(parsingTarget.getDomain());
        if (categoriesParser == null) {
            throw new IllegalStateException(String.format("AbstractCategoriesParser not found for " +
                    "domain \"%s\"", parsingTarget.getDomain().getUrl()));
        }
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // Each category is stamped with the target's sport id, and the categories keep the
        // parser's order in the returned list.
        return categoriesParser.parse(doc, parsingTarget.getRedirectedUrl())
                .map(c -> c.withSportId(parsingTarget.getSportId()))
                .collect(Collectors.toList());
    }


}
