/*
 * Builds the odds map of a details page from every child of each .bets element, skipping
 * empty-cell placeholders: the .bet_type text becomes the key and the .koeff text the value. Since
 * text() joins all matched .koeff texts with spaces, a child with several of them fails the
 * plain-decimal check and is dropped. Duplicate keys keep the last value.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.xbet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.scraper.output.processor.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractDetailsParser;

public class XbetDetailsParser extends AbstractDetailsParser {
    @Override
    public ParsedDetailedEvent parse(Document document) {
        Map<String, Double> odds = new HashMap<>();

        document.select(".bets").stream().
                map(Element::children).
                flatMap(Collection::stream).
                filter(bet -> !bet.hasClass("bets__empty-cell")).
                filter(bet -> bet.select(".koeff").text().matches("\\d+(\\.\\d+)?")).
                forEach(bet -> {
                    odds.put(
                            bet.selectFirst(".bet_type").text(),
                            Double.valueOf(bet.selectFirst(".koeff").text()));
                });

        return ParsedDetailedEvent.builder().
                odds(odds).
                build();
    }
}
