/*
 * Implements ParsingService by parsing the target's raw HTML with Jsoup and handing the document
 * to a parser that ParserFactory picks for the target's domain. Every call builds a fresh parser,
 * and the class keeps no state besides the factory.
 */
package ru.brivaren.melbet.scraper.manager.service.impl;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.manager.domain.Category;
import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.manager.domain.SportEventMap;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.parser.AbstractCategoriesParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;

@Service
@AllArgsConstructor
public class ParsingServiceImpl implements ParsingService {
    private final ParserFactory parserFactory;

    @Override
    public SportEventMap parseOverview(ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        // The overview parser receives the current local time of this call.
        AbstractOverviewParser overviewParser = parserFactory.overviewParser(parsingTarget.getDomain(), LocalDateTime.now());

        // Events are keyed by id. When two events share an id, the first one seen is kept, and the
        // map is created through SportEventMap's no-argument constructor.
        return overviewParser.parse(doc)
                             .collect(Collectors.toMap(ParsedEvent::getId, Function.identity(), (e1, e2) -> e1, SportEventMap::new));
    }

    @Override
    public ParsedDetailedEvent parseDetails(ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        AbstractDetailsParser detailsParser = parserFactory.detailsParser(parsingTarget.getDomain());
        return detailsParser.parse(doc);
    }

    @Override
    public List<Category> parseCategories(ParsingTarget parsingTarget) {
        Document doc = Jsoup.parse(parsingTarget.getHtml());
        AbstractCategoriesParser categoriesParser = parserFactory.categoriesParser(parsingTarget.getDomain());
        // The target URL is passed along with the document, and the result stream is collected
        // into a list here.
        return categoriesParser.parse(doc, parsingTarget.getUrl()).collect(Collectors.toList());
    }

}
