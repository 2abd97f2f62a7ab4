/*
 * Turns a listing page into ParsedEvent objects by walking category containers and then the event
 * rows inside each one. Non-static inner classes read the outer parser's domain and now.
 * EventParser also reads its enclosing CategoryParser's column headers, so each row's odds are
 * keyed by the header at the same column index. All work happens in constructors called lazily
 * from stream map steps.
 */
package ru.brivaren.melbet.scraper.manager.parser.marathon;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Optional.ofNullable;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedCategory;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;

public class MarathonOverviewParser extends AbstractOverviewParser {
  private static final MarathonDateParser DATE_PARSER = new MarathonDateParser();
  private static final Pattern COEFFICIENT_REGEX = Pattern.compile("(\\(.*\\))?\\s*(\\d+\\.\\d+)");

  public MarathonOverviewParser(ParsingProperties.Domain domain, LocalDateTime now) {
    super(domain, now);
  }

  @Override
  public Stream<ParsedEvent> parse(Document document) {
    // Nothing is parsed until the caller runs a terminal operation on the returned stream.
    return getCategories(document)
        .flatMap(CategoryParser::getEvents)
        .map(CategoryParser.EventParser::getParsedEvent);
  }

  public Stream<CategoryParser> getCategories(Document document) {
    return document.select("div.category-container").stream()
        .map(container -> new CategoryParser(container));
  }

  /**
   * Reads the header of one category container once, then builds an EventParser for each event row
   * inside that container.
   */
  public class CategoryParser {
    private final Element categoryContainer;
    @Getter private final ParsedCategory category;

    public CategoryParser(Element categoryContainer) {
      this.categoryContainer = categoryContainer;
      // The odds names are taken in document order, because EventParser matches price columns to
      // these names by index.
      this.category =
          ParsedCategory.builder()
              .showcaseOddsNames(
                  unmodifiableList(
                      categoryContainer.select(".coupone-labels .coupone span").stream()
                          .map(Element::text)
                          .collect(Collectors.toList())))
              .name(
                  unmodifiableList(
                      categoryContainer.selectFirst(".category-label").select(".nowrap").stream()
                          .map(Element::text)
                          .collect(Collectors.toList())))
              .url(
                  ofNullable(categoryContainer.selectFirst("a.category-label-link"))
                      .map(a -> a.attr("href"))
                      .map(String::trim)
                      .map(s -> domain.getUrl() + s)
                      .orElse(""))
              .build();
    }

    public Stream<EventParser> getEvents() {
      return this.categoryContainer.select("div[data-event-name]").stream()
          .map(container -> new EventParser(container));
    }

    /**
     * Each instance fully builds its ParsedEvent in the constructor, so the getter only returns
     * the stored result.
     */
    public class EventParser {
      private final Element eventContainer;
      @Getter private final ParsedEvent parsedEvent;

      public EventParser(Element elementContainer) {
        eventContainer = elementContainer;

        Elements coefficientColumns =
            elementContainer.select(".height-column-with-price[colspan]");
        // LinkedHashMap keeps the odds in column order.
        Map<String, Double> coefficients = new LinkedHashMap<>();
        // parse odds
        for (int i = 0; i < coefficientColumns.size(); i++) {
          // get name of col from header category table
          String colHeaderText = category.getShowcaseOddsNames().get(i);
          // get odd value from current event row
          String coefficientValueStr = coefficientColumns.get(i).text();
          // Matches an optional parenthesised prefix followed by a decimal. For example, "(+1.5)
          // 1.90" gives key header+"(+1.5)" and value 1.90, while "2.10" gives key header and
          // value 2.10.
          Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
          if (matcher.find()) {
            String keySuffix = ofNullable(matcher.group(1)).orElse("");
            Double value = Double.valueOf(matcher.group(2));
            coefficients.put(colHeaderText + keySuffix, value);
          } else {
            // A column with no decimal number is still recorded, under its plain header, with the
            // value 1.0.
            coefficients.put(colHeaderText, 1D);
          }
        }

        Boolean isLive = Boolean.valueOf(eventContainer.attr("data-live"));
        String dataEventPage = eventContainer.attr("data-event-page");
        String dataEventTreeId = eventContainer.attr("data-event-treeid");
        // When data-live parses as true, the id is the live path plus the tree id; otherwise it is
        // data-event-page. In both cases the url is the domain url plus this id.
        String id = isLive ? (domain.getLivePath() + dataEventTreeId) : dataEventPage;

        this.parsedEvent =
            ParsedEvent.builder()
                .name(eventContainer.attr("data-event-name").replaceAll("[\t\r\n]", ""))
                .url(domain.getUrl() + id)
                .id(id)
                .showcaseOdds(unmodifiableMap(coefficients))
                .startDateTime(
                    DATE_PARSER.apply(
                        ofNullable(eventContainer.selectFirst(".date"))
                            .map(s -> s.text().replaceAll("[\t\r\n]", ""))
                            .orElse(""),
                        now))
                .build();
      }
    }
  }
}
