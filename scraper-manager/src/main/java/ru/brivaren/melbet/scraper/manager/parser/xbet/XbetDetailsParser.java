/*
 * Collects the named odds of one event page into a ParsedDetailedEvent by reading every child cell
 * of each .bets block.
 */
package ru.brivaren.melbet.scraper.manager.parser.xbet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;

public class XbetDetailsParser extends AbstractDetailsParser {

    @Override
    public ParsedDetailedEvent parse(Document document) {
        Map<String, Double> odds = new HashMap<>();
        // Placeholder cells and cells without a numeric .koeff are skipped. Each other cell maps
        // its .bet_type text to its .koeff text read with Double.valueOf, and a repeated bet type
        // keeps the last value in document order.
        document.select(".bets")
                .stream()
                .map(Element::children)
                .flatMap(Collection::stream)
                .filter(bet -> !bet.hasClass("bets__empty-cell"))
                .filter(bet -> bet.select(".koeff").text().matches("\\d+(\\.\\d+)?"))
        .forEach(bet -> odds.put(bet.selectFirst(".bet_type").text()
                , Double.valueOf(bet.selectFirst(".koeff").text())
        ));

        return ParsedDetailedEvent.builder().odds(odds).build();
    }
}
