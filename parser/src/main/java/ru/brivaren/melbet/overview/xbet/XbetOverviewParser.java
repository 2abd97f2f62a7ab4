/*
 * Turns an overview page into events, one per row of each championship block. parse ignores the
 * redirect url and the sport id. getCategories finds the blocks, each CategoryParser reads its
 * block header once, and its EventParsers read the rows. The inner classes are not static, so
 * EventParser indexes the enclosing category's column names, and both build absolute urls from the
 * outer parser's domain.
 */
package ru.brivaren.melbet.overview.xbet;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedCategory;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

public class XbetOverviewParser extends AbstractOverviewParser {
    /**
     * Group 1 is an optional leading sign, group 2 the number and group 4 an optional trailing
     * sign; for "-1.5+" they are "-", "1.5" and "+".
     */
    private static final Pattern COEFFICIENT_REGEX = Pattern.compile("([+\\-])?\\s*(\\d+(\\.\\d+)?)([+\\-])?");

    public XbetOverviewParser(Domain domain, LocalDateTime now) {
        super(domain, now);
    }

    @Override
    public Stream<ParsedEvent> parse(Document document, String redirectedToUrl, String sportId) {
        return getCategories(document)
                .flatMap(CategoryParser::getEvents)
                .map(CategoryParser.EventParser::getParsedEvent);
    }

    public class CategoryParser {
        private final Element categoryContainer;
        @Getter
        private final ParsedCategory category;

        /**
         * The header price column texts, in page order, become the names that EventParser takes by
         * cell index. The url is the trimmed href of the first header link placed after the domain
         * url and "/", or empty when the header has no link.
         */
        public CategoryParser(Element container) {
            this.categoryContainer = container;
            this.category = ParsedCategory.builder()
                    .showcaseOddsNames(
                            Collections.unmodifiableList(
                                    categoryContainer.select(".c-events__item_head .c-bets__bet")
                                            .stream().map(Element::text).collect(Collectors.toList())))
                    .name(categoryContainer.select(".c-events__item_head .c-events__name").stream()
                            .map(Element::text).collect(Collectors.toList()))
                    .url(Optional.ofNullable(categoryContainer.selectFirst(".c-events__item_head a"))
                            .map(a -> a.attr("href")).map(String::trim)
                            .map(s -> getDomain().getUrl() + "/" + s).orElse(""))
                    .build();
        }

        public Stream<EventParser> getEvents() {
            return categoryContainer
                    .select("div.c-events__item_col").stream()
                    .map(element -> new EventParser(element));
        }

        public class EventParser {
            @Getter
            private final ParsedEvent parsedEvent;

            /**
             * Walks the price cells with one cell of look-behind, so a handicap cell (class "num")
             * can label both its neighbours. Cell i takes header name i, so the header needs at
             * least as many columns as the row has cells. A plain cell without a number counts as
             * 1.0, and a handicap cell without one counts as 0.0 with no signs.
             */
            public EventParser(Element elementContainer) {
                final Elements coefficientColumns = elementContainer.select(".c-bets .c-bets__bet");
                final Map<String, Double> coefficients = new LinkedHashMap<>();
                ParsedCoefficient previousParsed = null;
                for (int i = 0; i < coefficientColumns.size(); i++) {
                    final ParsedCoefficient currentParsed = new ParsedCoefficient();
                    Element coefficientColumn = coefficientColumns.get(i);
                    String colHeaderText = category.getShowcaseOddsNames().get(i);
                    String coefficientValueStr = coefficientColumn.text();
                    final Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    final boolean hasValue = matcher.find();
                    double value = hasValue ? Double.parseDouble(matcher.group(2)) : 1.0;
                    boolean isComplex = coefficientColumn.hasClass("num");
                    currentParsed.setComplex(isComplex);
                    // With headers "1", "Hcp", "2" and cells 1.7, "-1.5+", 2.1, cell 0's key "1"
                    // becomes "Hcp1(-1.5)" and "+" is kept for the next cell. A handicap cell that
                    // comes first in the row fails requireNonNull.
                    if (isComplex) {
                        if (!hasValue) {
                            value = 0.0;
                        }
                        final String leftSign = hasValue ? Optional.ofNullable(matcher.group(1)).orElse("") : "";
                        final String rightSign = hasValue ? Optional.ofNullable(matcher.group(4)).orElse("") : "";
                        currentParsed.setNextSign(rightSign);
                        String newPreviousKey =
                                String.format("%s%s(%s%s)", colHeaderText, Objects.requireNonNull(previousParsed).getKey(), leftSign, value);
                        previousParsed.setKey(newPreviousKey);
                    }
                    currentParsed.setValue(value);

                    String key;
                    final boolean previousIsComplex = Optional.ofNullable(previousParsed).filter(ParsedCoefficient::isComplex).isPresent();
                    // In the example, cell 2 gets the key "Hcp2(+1.5)" for 2.1. The handicap cell
                    // itself is stored only if it ends the row.
                    if (previousIsComplex) {
                        key = String.format("%s%s(%s%s)", previousParsed.getKey(), colHeaderText, previousParsed.getNextSign(), previousParsed.getValue());
                    } else {
                        key = colHeaderText;
                    }
                    currentParsed.setKey(key);

                    // A cell is stored only once the next cell can no longer rewrite its key. A
                    // repeated key replaces the earlier value but keeps its first position.
                    if (previousParsed != null && !previousIsComplex) {
                        coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                    }
                    previousParsed = currentParsed;
                }
                if (previousParsed != null) {
                    coefficients.put(previousParsed.getKey(), previousParsed.getValue());
                }

                // Each row needs an a.c-events__name link, and its raw href is the id. The start
                // time is not read here.
                final Element eventNameElement = elementContainer.selectFirst("a.c-events__name");
                String id = eventNameElement.attr("href");
                String url = getDomain().getUrl() + "/" + id;
                parsedEvent = ParsedEvent.builder()
                        .id(id)
                        .url(url)
                        .name(eventNameElement.text())
                        .startDateTime(null)
                        .showcaseOdds(coefficients)
                        .build();
            }

            @Getter
            @Setter
            public class ParsedCoefficient {
                private String key;
                private Double value;
                private boolean isComplex = false;
                private String nextSign;
            }
        }
    }



    /**
     * Each dashboard-champ-content block becomes one CategoryParser, in page order.
     */
    public Stream<CategoryParser> getCategories(Document document) {
        return document
                .select("div[data-name=dashboard-champ-content]").stream()
                .map(element -> new CategoryParser(element));
    }
}
