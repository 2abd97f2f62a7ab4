/*
 * Walks a parsed overview page: each category container becomes a CategoryParser and each event
 * element inside it an EventParser, built lazily as the streams are consumed. The inner classes
 * are not static, so every category and event reads the outer domain, which prefixes relative
 * links, and now, the fallback for dates; each event also reads its category's odds column names
 * to label its prices. All parsing happens in the constructors and the getters only return what
 * was built.
 */
package ru.brivaren.melbet.parsem;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import lombok.AllArgsConstructor;
import ru.brivaren.melbet.domain.pageobjects.ParsedCategory;
import ru.brivaren.melbet.domain.pageobjects.ParsedEvent;

/**
 * Парсер документа, который содержит обзор нескольких событий и их коэффициентов.
 */
@AllArgsConstructor
public class OverviewParser {

    /**
     * Holds no state, so one instance serves every event.
     */
    private static final DateParser DATE_PARSER = new DateParser();
    // 7.70  8.80
    private static final Pattern COEFFICIENT_REGEX = Pattern.compile("(\\(.*\\))?\\s*(\\d+\\.\\d+)");
    private final Document soup;
    private final LocalDateTime now;
    /**
     * Prefixed to category hrefs and event page paths to form full URLs.
     */
    private final String domain;

    /**
     * @return поток CategoryParser
     */
    public Stream<CategoryParser> getCategories() {
        return soup.select("div.category-container").stream().map(CategoryParser::new);
    }

    public class CategoryParser {
        private final Element categoryContainer;
        private final ParsedCategory category;

        public CategoryParser(Element e) {
            categoryContainer = e;
            // The odds column names come from the label row and are indexed by position in
            // EventParser; a category without a link gets an empty URL rather than null.
            category = ParsedCategory.builder()
                    .showcaseOddsNames(Collections.unmodifiableList(categoryContainer
                            .select(".coupone-labels .coupone span").stream()
                            .map(Element::text).collect(Collectors.toList())))
                    .name(Collections.unmodifiableList(categoryContainer.selectFirst(".category-label")
                            .select(".nowrap").stream()
                            .map(Element::text).collect(Collectors.toList())))
                    .url(Optional.ofNullable(categoryContainer.selectFirst("a.category-label-link"))
                            .map(a -> a.attr("href")).map(String::trim)
                            .map(x -> domain + x).orElse(""))
                    .build();
        }

        /**
         * @return поток EventParser
         */
        public Stream<EventParser> getEvents() {
            return categoryContainer.select("div[data-event-name]").stream().map(EventParser::new);
        }

        public ParsedCategory getCategory() {
            return category;
        }

        public class EventParser {
            private final Element eventContainer;
            private final ParsedEvent parsedEvent;

            public EventParser(Element elementContainer) {
                eventContainer = elementContainer;
                Elements coefficientColumns = elementContainer.select(".height-column-with-price");
                Map<String, Double> coefficients = new LinkedHashMap<>();
                // Price cells are matched to headers by position, so the i-th cell takes the i-th
                // column name; more cells than names would throw IndexOutOfBoundsException.
                for (int i = 0; i < coefficientColumns.size(); i++) {
                    String colHeaderText = category.getShowcaseOddsNames().get(i);
                    String coefficientValueStr = coefficientColumns.get(i).text();
                    Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    if (matcher.find()) {
                        // A parenthesised part before the price joins the key: header H with cell
                        // text (1.5) 2.10 gives key H(1.5) and value 2.1.
                        String keySuffix = Optional.ofNullable(matcher.group(1)).orElse("");
                        Double value = Double.valueOf(matcher.group(2));
                        coefficients.put(colHeaderText + keySuffix, value);
                    } else {
                        // A cell without a decimal number still gets its column, valued 1.0.
                        coefficients.put(colHeaderText, 1D);
                    }
                }

                String dataEventPage = eventContainer.attr("data-event-page");
                // The raw data-event-page value is the id and, after the domain, the URL; the
                // start time is null when the date text holds no hour:minute.
                parsedEvent = ParsedEvent.builder()
                        .name(eventContainer.attr("data-event-name").replaceAll("[\t\r\n]", ""))
                        .url(domain + dataEventPage).id(dataEventPage)
                        .showcaseOdds(Collections.unmodifiableMap(coefficients))
                        .startDateTime(DATE_PARSER.apply(
                                elementContainer.selectFirst(".date").text()
                                        .replaceAll("[\t\r\n]", ""), now))
                        .build();
            }

            public ParsedEvent getParsedEvent() {
                return parsedEvent;
            }
        }
    }
}
