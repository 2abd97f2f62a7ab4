/*
 * Turns an event overview page into one ParsedEvent per event row. The rows are grouped by the
 * championship blocks that getCategories finds, and parse passes those blocks through
 * CategoryParser and their rows through EventParser. Both are inner classes, so they read the
 * outer domain URL, and each EventParser names its odds with the column headers that its enclosing
 * CategoryParser collected. All selection and odds decoding happens in the constructors, while the
 * streams that create them stay lazy, so nothing is parsed until the result stream is consumed.
 */
package ru.brivaren.melbet.scraper.manager.parser.xbet;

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

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedCategory;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.parser.AbstractOverviewParser;

public class XbetOverviewParser extends AbstractOverviewParser {

    /**
     * Group 1 is an optional sign before the number, group 2 the unsigned number with optional
     * decimals, and group 4 an optional sign after it; for "-1.5+" they are "-", "1.5" and "+".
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

    /**
     * Wraps one championship block. Its ParsedCategory is built once, and its showcaseOddsNames
     * list, taken from the header bets in document order, is the lookup that each EventParser
     * indexes by column position.
     */
    public class CategoryParser {
        private final Element categoryContainer;
        private final ParsedCategory category;

        public CategoryParser(Element e) {
            this.categoryContainer = e;
            // The category URL is the trimmed href of the first header link, added to the domain
            // URL after a slash, or the empty string when the header has no link. The name list
            // keeps every header name text.
            this.category = ParsedCategory.builder()
                                          .showcaseOddsNames(Collections.unmodifiableList(categoryContainer.select(".c-events__item_head .c-bets__bet")
                                                                                               .stream()
                                                                                               .map(Element::text)
                                                                                               .collect(Collectors.toList())
                                                             )
                                          )
                                          .name(categoryContainer.select(".c-events__item_head .c-events__name")
                                                                 .stream()
                                                                 .map(Element::text)
                                                                 .collect(Collectors.toList())
                                          )
                                          .url(Optional.ofNullable(
                                                  categoryContainer.selectFirst(".c-events__item_head a")
                                          )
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
                                    .map(item -> new EventParser(item));
        }

        public ParsedCategory getCategory() {
            return category;
        }

        public class EventParser {
            private final Element eventContainer;
            private final ParsedEvent parsedEvent;

            /**
             * Walks the bet cells from left to right and holds each one pending in previousParsed.
             * A cell is written to the map only after the next cell has shown whether the two form
             * a compound market. A cell with class "num" is complex: its number is a parameter
             * folded into the keys of both neighbours, and its own entry is stored only when it is
             * the last cell.
             */
            public EventParser(Element elementContainer) {
                this.eventContainer = elementContainer;
                Elements coefficientColumns = elementContainer.select(".c-bets .c-bets__bet");
                Map<String, Double> coefficients = new LinkedHashMap<>();
                ParsedCoefficient previousParsed = null;

                for (int i = 0; i < coefficientColumns.size(); i++) {
                    ParsedCoefficient currentParsed = new ParsedCoefficient();
                    Element coefficientColumn = coefficientColumns.get(i);
                    // Cell i takes header i of the enclosing category as its name, which relies on
                    // the row's cells and the header's bets lining up one to one.
                    String colHeaderText = category.getShowcaseOddsNames().get(i);

                    String coefficientValueStr = coefficientColumn.text();
                    Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    boolean hasValue = matcher.find();
                    // A cell with no number counts as odds of 1. Only the unsigned group 2 is
                    // kept, so signs never reach the value.
                    Double value = hasValue ? Double.valueOf(matcher.group(2)) : 1d;

                    boolean isComplex = coefficientColumn.hasClass("num");
                    currentParsed.setComplex(isComplex);
                    if (isComplex) {
                        // A complex cell with no number becomes a parameter of 0, which appears as
                        // "0.0" in keys.
                        if (!hasValue) value = 0d;
                        String leftSign = hasValue ? Optional.ofNullable(matcher.group(1)).orElse("") : "";
                        String rightSign = hasValue ? Optional.ofNullable(matcher.group(4)).orElse("") : "";
                        currentParsed.setNextSign(rightSign);
                        // Rewrites the pending left neighbour's key before it is stored. With
                        // headers "O","Total","U" over cells "1.85", "2.5" (num) and "1.95", key
                        // "O" becomes "TotalO(2.5)".
                        String newPreviousKey = String.format("%s%s(%s%s)", colHeaderText, previousParsed.getKey(), leftSign, value);
                        previousParsed.setKey(newPreviousKey);
                    }
                    currentParsed.setValue(value);

                    boolean previousIsComplex =
                            Optional.ofNullable(previousParsed)
                                    .filter(ParsedCoefficient::isComplex)
                                    .isPresent();

                    String key;
                    // A cell right after a complex one is keyed by the complex cell's key, its own
                    // header and the complex cell's right-hand sign and value; in the trace above
                    // the third cell gets "TotalU(2.5)".
                    if (previousIsComplex) {
                        key = String.format(
                                "%s%s(%s%s)",
                                previousParsed.getKey(),
                                colHeaderText,
                                previousParsed.getNextSign(),
                                previousParsed.getValue()
                        );
                    } else {
                        key =  colHeaderText;
                    }
                    currentParsed.setKey(key);

                    // Only a pending simple cell is stored here, so the complex cell's own "Total"
                    // entry never reaches the map. LinkedHashMap keeps column order, and a
                    // repeated key takes the later value.
                    if (previousParsed != null && !previousIsComplex) {
                        coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                    }

                    previousParsed = currentParsed;
                }
                // The last pending cell has no right neighbour, so it is stored here; the trace
                // ends with {TotalO(2.5)=1.85, TotalU(2.5)=1.95}.
                if (previousParsed != null) {
                    coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                }

                Element eventNameElement = eventContainer.selectFirst("a.c-events__name");
                // The raw href of the event link serves as the event id, and the domain URL plus a
                // slash in front of it serves as the URL.
                String id = eventNameElement.attr("href");
                String url = domain.getUrl() + "/" + id;
                this.parsedEvent = ParsedEvent.builder()
                                              .id(id)
                                              .url(url)
                                              .name(eventNameElement.text())
                                              .startDateTime(null) //TODO Handle
                                              .showcaseOdds(coefficients)
                                              .build();
            }

            public ParsedEvent getParsedEvent() {
                return parsedEvent;
            }


            /**
             * Holds one cell while it waits to be stored. nextSign is the sign after a complex
             * cell's number, which is passed on to the right neighbour's key.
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
                    isComplex = complex;
                }

                public void setNextSign(String nextSign) {
                    this.nextSign = nextSign;
                }
            }
        }
    }

    /**
     * Each block marked data-name=dashboard-champ-content becomes one CategoryParser, which parses
     * the block's header when the stream reaches it.
     */
    public Stream<CategoryParser> getCategories(Document document) {
        return document.select("div[data-name=dashboard-champ-content]")
                .stream()
                .map(content -> new CategoryParser(content));
    }
}
