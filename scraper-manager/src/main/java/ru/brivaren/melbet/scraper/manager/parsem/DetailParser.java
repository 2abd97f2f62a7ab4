/*
 * Extracts betting odds from an event page by mapping each selection-link span with a plain
 * decimal price to its selection key.
 */
package ru.brivaren.melbet.scraper.manager.parsem;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;

/**
 * Парсер страницы события
 */
public class DetailParser {

    public ParsedDetailedEvent parse(Document document) {
        Map<String, Double> odds = new HashMap<>();
        // Only prices like "2" or "1.85" pass the filter; empty, signed or exponent forms are
        // skipped, so Double.valueOf never throws here.
        document.select("span[class^=selection-link]").stream()
                .filter(e -> e.attr("data-selection-price").matches("\\d+(\\.\\d+)?")).forEach(e -> {
            // Drops a leading digits-and-@ prefix, turning "123@W1" into "W1"; keys equal after
            // stripping overwrite earlier entries.
            String key = e.attr("data-selection-key").replaceAll("^\\d+@", "");
            Double val = Double.valueOf(e.attr("data-selection-price"));
            odds.put(key, val);
        });
        return ParsedDetailedEvent.builder().odds(odds).build();
    }

}
