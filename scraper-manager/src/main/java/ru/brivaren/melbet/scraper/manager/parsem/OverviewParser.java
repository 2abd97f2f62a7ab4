/*
 * Turns one sport's overview page into a lazy stream of ParsedEvent objects by walking category
 * containers and then the event rows inside each one. The inner classes are non-static, so they
 * read the outer domain and now fields. EventParser also reads its enclosing CategoryParser's odds
 * names, so each row's prices are keyed by the header at the same column index. All parsing
 * happens in constructors that stream map steps call, so nothing is parsed until the result is
 * consumed.
 */
package ru.brivaren.melbet.scraper.manager.parsem;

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
import lombok.Getter;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedCategory;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;

/**
 * Парсер обзорной страницы одного вида спорта. Он выполняет парсинг HTML в POJO.
 */

@AllArgsConstructor
public class OverviewParser {

    /**
     * One shared instance handles every event's start text, which it receives together with now.
     */
    private static final DateParser DATE_PARSER = new DateParser();

    /**
     * An optional parenthesised prefix followed by a decimal that must contain a dot: "(+1.5)
     * 1.90" gives group 1 "(+1.5)" and group 2 "1.90", while "2.10" leaves group 1 null.
     */
    private static final Pattern COEFFICIENT_REGEX = Pattern
            .compile("(\\(.*\\))?\\s*(\\d+\\.\\d+)");

    /**
     * Supplies the base URL for category and event links and the prefix for live event ids.
     */
    private final ParsingProperties.Domain domain;

    /**
     * The reference time passed with every date text.
     */
    private final LocalDateTime now;

    /**
     * Nothing is parsed until the caller runs a terminal operation on the returned stream.
     */
    public Stream<ParsedEvent> parse(Document document) {
        return getCategories(document).flatMap(CategoryParser::getEvents)
                .map(CategoryParser.EventParser::getParsedEvent);
    }

    /**
     * Получить распарсенные категории
     */
    public Stream<CategoryParser> getCategories(Document document) {
        return document.select("div.category-container").stream()
                .map(container -> new CategoryParser(container));
    }

    /**
     * Парсер одной категории
     */
    public class CategoryParser {

        /**
         * Контейнер категории
         */
        private final Element categoryContainer;

        @Getter
        /**
         * Категория
         */
        private final ParsedCategory category;

        public CategoryParser(Element e) {
            this.categoryContainer = e;
            // Odds names are kept in document order because EventParser matches price columns to
            // them by index. The category URL is the domain URL plus the trimmed href, or "" when
            // there is no link.
            this.category = ParsedCategory.builder().showcaseOddsNames(
                    Collections.unmodifiableList(
                            categoryContainer.select(".coupone-labels .coupone span").stream()
                                    .map(Element::text).collect(Collectors.toList())))
                    .name(Collections.unmodifiableList(categoryContainer.selectFirst(
                                    ".category-label")
                        .select(".nowrap").stream().map(Element::text).collect(Collectors.toList())))
                    .url(Optional.ofNullable(categoryContainer.selectFirst("a.category-label-link"))
                            .map(a -> a.attr("href")).map(String::trim)
                            .map(s -> domain.getUrl() + s).orElse("")).build();
        }

        /**
         * Получить распарсенные события этой категории
         */
        public Stream<CategoryParser.EventParser> getEvents() {
            // Each element carrying data-event-name becomes one event row.
            return categoryContainer.select("div[data-event-name]").stream()
                    .map(container -> new EventParser(container));
        }

        /**
         * Парсер события
         */
        public class EventParser {

            @Getter
            private final ParsedEvent parsedEvent;

            private final Element eventContainer;

            public EventParser(Element elementContainer) {
                this.eventContainer = elementContainer;
                Elements coefficientColumns = elementContainer
                        .select(".height-column-with-price[colspan]");

                // LinkedHashMap keeps the odds in column order, and a repeated key keeps the later
                // value.
                Map<String, Double> coefficients = new LinkedHashMap<>();
                for (int i = 0; i < coefficientColumns.size(); i++) {
                    // This relies on the row's price columns lining up one to one with the header
                    // labels.
                    String colHeaderText = category.getShowcaseOddsNames().get(i);
                    String coefficientValueStr = coefficientColumns.get(i).text();
                    Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    if (matcher.find()) {
                        String keySuffix = Optional.ofNullable(matcher.group(1)).orElse("");
                        Double value = Double.valueOf(matcher.group(2));
                        // With header "H", "(+1.5) 1.90" stores "H(+1.5)" = 1.90.
                        coefficients.put(colHeaderText + keySuffix, value);
                    } else {
                        // A column with no decimal number is still recorded, under its plain
                        // header, with the value 1.0.
                        coefficients.put(colHeaderText, 1.0);
                    }
                }

                Boolean isLive = Boolean.valueOf(eventContainer.attr("data-live"));
                String dataEventPage = eventContainer.attr("data-event-page");
                String dataEventTreeId = eventContainer.attr("data-event-treeid");

                // Boolean.valueOf gives true only for "true" in any case, so a missing data-live
                // attribute leads to data-event-page as the id.
                String id = isLive ? domain.getLivePath() + dataEventTreeId : dataEventPage;

                // Tabs and line breaks are stripped from the name and date text, and the date
                // parser gets "" when the row has no .date element.
                this.parsedEvent = ParsedEvent.builder()
                        .name(eventContainer.attr("data-event-name")
                                .replaceAll("[\t\r\n]", ""))
                        .url(domain.getUrl() + id)
                        .id(id)
                        .startDateTime(DATE_PARSER.apply(Optional
                                .ofNullable(elementContainer.selectFirst(".date")).map(
                                        s -> s.text().replaceAll("[\t\r\n]", ""))
                                .orElse(""), now))
                        .showcaseOdds(Collections
                                .unmodifiableMap(coefficients))
                        .build();
            }
        }
    }
}
