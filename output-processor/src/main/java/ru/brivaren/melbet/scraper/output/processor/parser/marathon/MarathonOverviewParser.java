/*
 * Parses an overview page into a flat stream of events. Each category container becomes a
 * CategoryParser, which builds its ParsedCategory in the constructor. Each event element inside
 * becomes an EventParser, which builds its ParsedEvent the same way, reading the enclosing
 * category's column headers. The inner classes are non-static so they can use the outer parser's
 * domain and now, and the category's headers. Because streams are lazy, each container is parsed
 * only as the stream returned by parse is consumed.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.marathon;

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

import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.pageobjects.ParsedCategory;
import ru.brivaren.melbet.scraper.output.processor.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractOverviewParser;

/**
 * Парсер страницы обзора массивов событий на marathonbet.ru
 */
public class MarathonOverviewParser extends AbstractOverviewParser {
    /**
     * MarathonDateParser keeps only static state, so one shared instance serves every event.
     */
    private static final MarathonDateParser DATE_PARSER = new MarathonDateParser();
    /**
     * Group 1 is an optional parenthesised part and group 2 the decimal value; "(+1.5) 1.85" gives
     * "(+1.5)" and "1.85".
     */
    private static final Pattern COEFFICIENT_REGEX = Pattern.compile("(\\(.*\\))?\\s*(\\d+\\.\\d+)");


    public MarathonOverviewParser(ParsingProperties.Domain domain, LocalDateTime now) {
        super(domain, now);
    }


    @Override
    public Stream<ParsedEvent> parse(Document document) {
        return getCategories(document).flatMap(CategoryParser::getEvents)
                .map(CategoryParser.EventParser::getParsedEvent);
    }

    public class CategoryParser {
        private final Element categoryContainer;
        private final ParsedCategory category;

        public CategoryParser(Element e) {
            categoryContainer = e;
            // Header labels are kept in page order because event columns are matched to them by
            // index. A category without a link gets an empty URL; otherwise the trimmed href is
            // appended to the domain URL.
            category = ParsedCategory.builder()
                    .showcaseOddsNames(
                            Collections.unmodifiableList(
                                    categoryContainer.select(".coupone-labels .coupone span").stream()
                                            .map(Element::text).collect(Collectors.toList())
                            )
                    )
                    .name(
                            Collections.unmodifiableList(
                                    categoryContainer
                                            .selectFirst(".category-label")
                                            .select(".nowrap").stream()
                                            .map(Element::text).collect(Collectors.toList())
                            )
                    ).url(Optional.ofNullable(categoryContainer.selectFirst("a.category-label-link"))
                    .map(a -> a.attr("href"))
                    .map(String::trim).map(s -> domain.getUrl() + s).orElse("")).build();
        }

        public Stream<EventParser> getEvents() {
            return categoryContainer.select("div[data-event-name]").stream()
                    .map(element -> new EventParser(element));
        }

        public ParsedCategory getCategory() {
            return category;
        }

        public class EventParser {
            private final Element eventContainer;
            private final ParsedEvent parsedEvent;

            public EventParser(Element elementContainer) {
                eventContainer = elementContainer;
                final Elements coefficientColumns = elementContainer
                        .select(".height-column-with-price[colspan]");

                final Map<String, Double> coefficients
                        = new LinkedHashMap<>();
                // Expects at least as many header labels as price columns, since column i takes
                // label i.
                for (int i = 0; i < coefficientColumns.size(); i++) {
                    final String colHeaderText = category.getShowcaseOddsNames().get(i);
                    final String coefficientValueStr = coefficientColumns.get(i).text();
                    final Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);

                    // With header "1" and text "(+1.5) 1.85" the key is "1(+1.5)" with value 1.85,
                    // while a column with no decimal gets 1.0 under the bare label. Equal keys
                    // overwrite, and the LinkedHashMap keeps column order.
                    if (matcher.find()) {
                        final String keySuffix = Optional.ofNullable(matcher.group(1)).orElse("");
                        final Double value = Double.valueOf(matcher.group(2));
                        coefficients.put(colHeaderText + keySuffix, value);
                    } else {
                        coefficients.put(colHeaderText, 1.);
                    }
                }
                // Boolean.valueOf accepts only "true", ignoring case, so a missing data-live
                // attribute means a non-live event, whose id is its event-page attribute; live ids
                // are the domain's live path plus the tree id.
                Boolean isLive = Boolean.valueOf(eventContainer.attr("data-live"));
                String dataEventPage = eventContainer.attr("data-event-page");
                String dataEventTreeId = eventContainer.attr("data-event-treeid");
                String id = isLive ? domain.getLivePath() + dataEventTreeId : dataEventPage;
                // A missing .date element yields an empty string, which the date regex cannot
                // match, so the start time becomes null.
                this.parsedEvent = ParsedEvent.builder()
                        .name(eventContainer.attr("data-event-name").replaceAll("[\t\r\n]", ""))
                        .url(domain.getUrl() + id)
                        .id(id)
                        .showcaseOdds(Collections.unmodifiableMap(coefficients))
                        .startDateTime(DATE_PARSER.apply(
                                Optional.ofNullable(elementContainer.selectFirst(".date"))
                                        .map(s -> s.text().replaceAll("[\t\r\n]", "")).orElse(""), now)
                        ).build();
            }

            public ParsedEvent getParsedEvent() {
                return parsedEvent;
            }
        }
    }

    public Stream<CategoryParser> getCategories(Document document) {
        return document.select("div.category-container").stream()
                .map(categoryElement -> new CategoryParser(categoryElement));
    }

}
