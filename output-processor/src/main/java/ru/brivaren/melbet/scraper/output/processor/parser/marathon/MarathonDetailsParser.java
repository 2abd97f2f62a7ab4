/*
 * Builds the odds map of a details page from selection spans. Each span whose price attribute is a
 * plain decimal adds its price under its selection key, with any leading digits-and-@ prefix
 * removed, so "12@X" becomes "X"; a later span with the same key overwrites an earlier one.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.marathon;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.output.processor.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractDetailsParser;

public class MarathonDetailsParser extends AbstractDetailsParser {
    @Override
    public ParsedDetailedEvent parse(Document document) {
        Map<String, Double> odds = new HashMap<>();

        document.select("span[class^=selection-link]").stream()
                .filter(e -> e.attr("data-selection-price").matches("\\d+(\\.\\d+)?")).forEach(e -> {
            String key = e.attr("data-selection-key").replaceAll("^\\d+@", "");
            Double val = Double.valueOf(e.attr("data-selection-price"));

            odds.put(key, val);
        });

        return ParsedDetailedEvent.builder().
                odds(odds).
                build();
    }
}
