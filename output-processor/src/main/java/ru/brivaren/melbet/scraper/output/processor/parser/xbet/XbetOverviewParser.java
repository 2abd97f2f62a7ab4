/*
 * Parses an overview page into a flat stream of events, with one CategoryParser per matching
 * container and one EventParser per event column inside it; both build their results in their
 * constructors. Price columns are matched to the category's header labels by index. A column with
 * class num is a parameter column rather than a price: it is folded into the keys of the price
 * columns on both sides of it and never stored itself. Start times are not read, so every event
 * has a null startDateTime.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.xbet;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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

public class XbetOverviewParser extends AbstractOverviewParser {
    /**
     * Group 1 is an optional leading sign, group 2 the number and group 4 an optional trailing
     * sign; "-1.5+" gives "-", "1.5" and "+".
     */
    private static final Pattern COEFFICIENT_REGEX = Pattern.compile("(\\+|-)?\\s*(\\d+(\\.\\d+)?)(\\+|-)?");

    public XbetOverviewParser(ParsingProperties.Domain domain, LocalDateTime now) {
        super(domain, now);
    }

    @Override
    public Stream<ParsedEvent> parse(Document document) {
        return getCategories(document)
                .flatMap(CategoryParser::getEvents)
                .map(CategoryParser.EventParser::getParsedEvent);
    }

    public class CategoryParser {
        private final Element categoryContainer;
        private final ParsedCategory category;

        public CategoryParser(Element e) {
            this.categoryContainer = e;
            // The category URL puts a slash between the domain URL and the trimmed href, and is
            // empty when the head has no link.
            this.category = ParsedCategory.builder()
                    .showcaseOddsNames(
                            Collections.unmodifiableList(categoryContainer
                                    .select(".c-events__item_head .c-bets__bet")
                                    .stream()
                                    .map(Element::text)
                                    .collect(Collectors.toList())
                            )
                    )
                    .name(categoryContainer
                            .select(".c-events__item_head .c-events__name")
                            .stream()
                            .map(Element::text)
                            .collect(Collectors.toList())
                    )
                    .url(
                            Optional.ofNullable(categoryContainer.selectFirst(".c-events__item_head a"))
                            .map(a -> a.attr("href"))
                            .map(String::trim)
                            .map(s -> domain.getUrl() + "/" + s)
                            .orElse("")
                    )
                    .build();
        }

        public Stream<EventParser> getEvents() {
            return categoryContainer.select("div.c-events__item_col")
                    .stream()
                    .map(element -> this.new EventParser(element));
        }

        public ParsedCategory getCategory() {
            return category;
        }

        public class EventParser {
            private final Element eventContainer;
            private final ParsedEvent parsedEvent;

            public EventParser(Element elementContainer) {
                this.eventContainer = elementContainer;
                Elements coefficientColumns = elementContainer.select(".c-bets .c-bets__bet");
                Map<String, Double> coefficients = new LinkedHashMap<>();
                // Holds the previous column's entry, which is stored only once it is known whether
                // the next column is a parameter column that must first rewrite its key.
                ParsedCoefficient previousParsed = null;
                for (int i = 0; i < coefficientColumns.size(); i++) {
                    ParsedCoefficient currentParsed = new ParsedCoefficient();
                    Element coefficientColumn = coefficientColumns.get(i);
                    // Expects at least as many header labels as bet columns, since column i takes
                    // label i.
                    String colHeaderText = CategoryParser.this.category.getShowcaseOddsNames().get(i);
                    String coefficientValueStr = coefficientColumn.text();
                    Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    boolean hasValue = matcher.find();
                    // A price column without a number gets 1.0; a parameter column without one
                    // gets 0.0 below.
                    Double value = hasValue ? Double.valueOf(matcher.group(2)) : 1.0d;
                    boolean isComplex = coefficientColumn.hasClass("num");
                    currentParsed.setComplex(isComplex);
                    // A parameter column must not be first, since it rewrites the previous entry's
                    // key as its own header, then the previous label, then the left sign and value
                    // in brackets.
                    if (isComplex) {
                        if (!hasValue) {
                            value = 0.0d;
                        }
                        String leftSign = hasValue ? Optional.ofNullable(matcher.group(1)).orElse("") : "";
                        String rightSign = hasValue ? Optional.ofNullable(matcher.group(4)).orElse("") : "";
                        currentParsed.setNextSign(rightSign);
                        String newPreviousKey = String.format("%s%s(%s%s)", colHeaderText, previousParsed.getKey(), leftSign, value);
                        previousParsed.setKey(newPreviousKey);
                    }
                    currentParsed.setValue(value);
                    boolean previousIsComplex = Optional.ofNullable(previousParsed).filter(ParsedCoefficient::isComplex).isPresent();
                    String key;
                    // A column after a parameter column gets the parameter's header, its own
                    // label, and the parameter's right sign and value. With headers A, H, B and
                    // texts "1.8", "-1.5+", "2.0", where H has class num, the map ends as
                    // {"HA(-1.5)": 1.8, "HB(+1.5)": 2.0}.
                    if (previousIsComplex) {
                        key = String.format("%s%s(%s%s)", previousParsed.getKey(), colHeaderText, previousParsed.getNextSign(), previousParsed.getValue());
                    } else {
                        key = colHeaderText;
                    }
                    currentParsed.setKey(key);
                    // The previous entry is stored only if it was a price column, so a parameter
                    // column's own key and value are dropped.
                    if (previousParsed != null && !previousIsComplex) {
                        coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                    }
                    previousParsed = currentParsed;
                }
                // an event without coefficient columns has nothing left to store
                if (previousParsed != null) {
                    coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                }
                // The first a.c-events__name link supplies the id (its raw href) and the name; the
                // event URL is the domain URL, a slash, then that id.
                Element eventNameElement = eventContainer.selectFirst("a.c-events__name");
                String id = eventNameElement.attr("href");
                String url = domain.getUrl() + "/" + id;
                this.parsedEvent = ParsedEvent.builder()
                        .id(id)
                        .url(url)
                        .name(eventNameElement.text())
                        .startDateTime(null)
                        .showcaseOdds(coefficients)
                        .build();
            }

            public ParsedEvent getParsedEvent() {
                return parsedEvent;
            }

            /**
             * Per-column working entry: its key may be rewritten by the following column, and
             * nextSign is set only for parameter columns.
             */
            public class ParsedCoefficient {
                private String key;
                private Double value;
                private boolean isComplex = false;
                private String nextSign;

                public String getKey() {
                    return key;
                }

                public Double getValue() {
                    return value;
                }

                public boolean isComplex() {
                    return isComplex;
                }

                public String getNextSign() {
                    return nextSign;
                }

                public void setKey(String key) {
                    this.key = key;
                }

                public void setValue(Double value) {
                    this.value = value;
                }

                public void setComplex(boolean complex) {
                    this.isComplex = complex;
                }

                public void setNextSign(String nextSign) {
                    this.nextSign = nextSign;
                }
            }
        }
    }

    /**
     * Only containers marked dashboard-champ-content are treated as categories, and only
     * div.c-events__item_col elements inside them as events.
     */
    public Stream<CategoryParser> getCategories(Document document) {
        return document.select("div[data-name=dashboard-champ-content]")
                .stream()
                .map(element -> this.new CategoryParser(element));
    }
}
