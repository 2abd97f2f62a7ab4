/*
 * Builds a ParsedDetailedEvent whose only content is a map from selection key to price, read from
 * every selection-link span on the event page.
 */
package ru.brivaren.melbet.scraper.manager.parser.marathon;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.parser.AbstractDetailsParser;

public class MarathonDetailsParser extends AbstractDetailsParser {

  @Override
  public ParsedDetailedEvent parse(Document document) {
    Map<String, Double> odds = new HashMap<>();
    document.select("span[class^=selection-link]").stream()
        .filter(e -> e.attr("data-selection-price").matches("\\d+(\\.\\d+)?"))
        .forEach(
            e -> {
              // Strips a leading digits-and-@ prefix, so "123@X" becomes "X". A later span with
              // the same stripped key overwrites the earlier price.
              String key = e.attr("data-selection-key").replaceAll("^\\d+@", "");
              // Spans without a numeric price attribute were skipped above.
              Double val = Double.valueOf(e.attr("data-selection-price"));
              odds.put(key, val);
            });
    return ParsedDetailedEvent.builder().odds(odds).build();
  }
}
