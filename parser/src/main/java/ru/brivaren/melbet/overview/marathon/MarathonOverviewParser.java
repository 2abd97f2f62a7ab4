/*
 * Extracts events from a Marathon overview page. parse skips pages redirected to the live popular
 * page, wraps every category container in a CategoryParser and keeps only containers whose sport
 * type matches the requested sport id. Each event div in those containers becomes an EventParser,
 * whose constructor builds the ParsedEvent at once. The inner classes are non-static, so they
 * share the outer parser's domain and reference time and the category's column headers. Live
 * events get a score and match time, other events get a start time.
 */
package ru.brivaren.melbet.overview.marathon;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.BaseballScore;
import ru.brivaren.melbet.betcalculator.score.BasketballScore;
import ru.brivaren.melbet.betcalculator.score.FootballScore;
import ru.brivaren.melbet.betcalculator.score.IceHockeyScore;
import ru.brivaren.melbet.betcalculator.score.TennisScore;
import ru.brivaren.melbet.betcalculator.score.VolleyballScore;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedCategory;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;

@SuppressWarnings("WeakerAccess")
public class MarathonOverviewParser extends AbstractOverviewParser {

    private static final MarathonDateParser DATE_PARSER = new MarathonDateParser();

    /**
     * Optional parenthesised part, then a decimal: "(-1.5) 1.85" yields the suffix "(-1.5)" and
     * the value 1.85.
     */
    private static final Pattern COEFFICIENT_REGEX = Pattern.compile("(\\(.*\\))?\\s*(\\d+\\.\\d+)");

    /**
     * Keyed by sport id; a sport missing here gets a null score even when the event is live.
     */
    private static final Map<String, Function<String, ? extends AbstractScore>> SCORES = new HashMap<>();

    private static final Pattern LIVE_POPULAR_PATTERN = Pattern.compile("live/popular(\\.html?)?$",
            Pattern.CASE_INSENSITIVE);

    public MarathonOverviewParser(Domain domain, LocalDateTime now) {
        super(domain, now);
    }

    static {
        SCORES.put("baseball", BaseballScore::new);
        SCORES.put("basketball", BasketballScore::new);
        SCORES.put("football", FootballScore::new);
        SCORES.put("icehockey", IceHockeyScore::new);
        SCORES.put("tennis", TennisScore::new);
        SCORES.put("volleyball", VolleyballScore::new);
    }

    @Override
    public Stream<ParsedEvent> parse(Document document, String redirectedToUrl, String sportId) {
        if (isRedirected(redirectedToUrl)) {
            return Stream.empty();
        }
        // The stream is lazy, so categories and events are parsed only as the caller consumes it.
        return getCategories(document)
                .flatMap(p -> p.getEvents(sportId))
                .map(CategoryParser.EventParser::getParsedEvent);
    }

    private boolean isRedirected(String redirectedToUrl) {
        return Objects.nonNull(redirectedToUrl) && LIVE_POPULAR_PATTERN.matcher(redirectedToUrl).find();
    }

    public class CategoryParser {
        @Getter
        private final ParsedCategory category;
        private final Element categoryContainer;

        /**
         * Header texts are kept in page order, because EventParser pairs them with price columns
         * by index; a missing label gives an empty name list and a missing link gives an empty
         * url.
         */
        public CategoryParser(Element e) {
            categoryContainer = e;
            this.category = ParsedCategory.builder()
                    .showcaseOddsNames(Collections.unmodifiableList(
                            categoryContainer.select(".coupone-labels .coupone span").stream()
                            .map(Element::text).collect(Collectors.toList())))
                    .name(Collections.unmodifiableList(
                            Optional.ofNullable(categoryContainer.selectFirst(".category-label"))
                            .map(s -> s.select(".nowrap").stream().map(Element::text).collect(Collectors.toList()))
                            .orElseGet(ArrayList::new)))
                    .url(Optional.ofNullable(categoryContainer.selectFirst("a.category-label-link"))
                            .map(a -> a.attr("href"))
                            .map(String::trim)
                            .map(s -> getDomain().getUrl() + s)
                            .orElse(""))
                    .build();
        }

        public Stream<EventParser> getEvents(String sportId) {
            // The sport type comes from the first .foot-market element; with none, null never
            // equals sportId and the category yields no events, and sportId itself must not be
            // null.
            String dataSportType = categoryContainer.getElementsByClass("foot-market").stream().findFirst()
                    .map(div -> div.attr("data-sport-type")).orElse(null);
            if (sportId.equalsIgnoreCase(dataSportType)) {
                return categoryContainer.select("div[data-event-name]").stream()
                        .map(e -> new EventParser(e, sportId));
            }
            return Stream.empty();
        }

        private LocalDateTime getStartDateTime(Element elementContainer) {
            // A missing .date element passes "" and so gives a null start time; tabs and line
            // breaks are stripped before the regex sees the text.
            return DATE_PARSER.apply(Optional.ofNullable(elementContainer.selectFirst(".date"))
                    .map(s -> s.text().replaceAll("[\t\r\n]", ""))
                    .orElse(""), getNow());
        }

        private AbstractScore getScore(Element elementContainer, String sportId) {
            Function<String, ? extends AbstractScore> constructor = SCORES.get(sportId);
            if (constructor != null) {
                String score = getScoreString(elementContainer);
                return constructor.apply(score);
            }
            return null;
        }

        private String getScoreString(Element elementContainer) {
            // Without an event-description element, a cl-left element or a digits:digits pair, the
            // score falls back to "0:0".
            if (!elementContainer.getElementsByClass("event-description").isEmpty()) {
                Element clLeft = elementContainer.getElementsByClass("cl-left").first();
                if (Objects.nonNull(clLeft)) {
                    // This removes the nodes from the document itself, so the game clock is not
                    // captured as part of the score; later lookups of .time-description inside
                    // cl-left no longer find it.
                    clLeft.getElementsByClass("time-description").remove();
                    // The capture starts at the first digits:digits pair and, because .* is
                    // greedy, runs to the end of the remaining text.
                    Pattern p = Pattern.compile("(\\d+:\\d+\\s*\\(?.*\\)?).*");
                    Matcher m = p.matcher(clLeft.text());
                    if (m.find()) {
                        return m.group(1);
                    }
                }

            }
            return "0:0";
        }

        private MatchDuration getDuration(Element elementContainer) {
            Element timeDesc = elementContainer.selectFirst(".time-description");
            if (Objects.isNull(timeDesc)) {
                return MatchDuration.emptyDuration();
            }
            // Reads the first child of the second child node with line breaks and spaces stripped;
            // childNode throws if that node layout is absent.
            String time = timeDesc.childNode(1).childNode(0).outerHtml().replaceAll("\n", "")
                    .replaceAll(" ", "");
            // Clock text without any digit is reported as half time.
            if (!time.matches(".*\\d.*")) {
                return MatchDuration.halfTime();
            }
            Element additionalTimeElem = elementContainer.selectFirst(".additional-time");
            if (Objects.isNull(additionalTimeElem)) {
                return MatchDuration.time(time);
            }
            // Keeps only digits, plus, minus and colon before the extra time is passed on.
            String additionalTime = additionalTimeElem.text().replaceAll("[^\\d+\\-:]", "");
            return MatchDuration.additionalTime(time, additionalTime);
        }

        public class EventParser {
            @Getter
            private final ParsedEvent parsedEvent;

            public EventParser(Element elementContainer, String sportId) {
                // Only price cells with a colspan attribute count, and they are matched to the
                // category headers by position.
                Elements coefficientColumns = elementContainer.select(".height-column-with-price[colspan]");
                Map<String, Double> coefficients = new LinkedHashMap<>();

                List<String> showcaseOddsNames = category.getShowcaseOddsNames();
                for (int i = 0; i < showcaseOddsNames.size(); i++) {
                    String colHeaderText = showcaseOddsNames.get(i);
                    // Example: with three headers and two columns, the first two are parsed, the
                    // third gets 1.0 and the loop stops, so any further headers get no entry.
                    if (coefficientColumns.size() <= i) {
                        coefficients.put(colHeaderText, 1d);
                        break;
                    }
                    String coefficientValueStr = coefficientColumns.get(i).text();

                    Matcher matcher = COEFFICIENT_REGEX.matcher(coefficientValueStr);
                    if (matcher.find()) {
                        // The suffix keeps separate keys for columns sharing a header but showing
                        // different lines.
                        String keySuffix = Optional.ofNullable(matcher.group(1)).orElse("");
                        Double value = Double.valueOf(matcher.group(2));
                        coefficients.put(colHeaderText + keySuffix, value);
                    } else {
                        // A column with no decimal in its text is stored as 1.0.
                        coefficients.put(colHeaderText, 1d);
                    }
                }
                // Any value other than "true", ignoring case, including a missing attribute, means
                // the event is not live.
                boolean isLive = Boolean.parseBoolean(elementContainer.attr("data-live"));
                String dataEventPage = elementContainer.attr("data-event-page");
                String dataEventTreeId = elementContainer.attr("data-event-treeid");
                // Live events are identified by the domain's live path plus the tree id, others by
                // their event page path; the url is the domain URL plus this id.
                String id = isLive ? getDomain().getLivePath() + dataEventTreeId : dataEventPage;

                // Duration is read before the score, because getScoreString removes
                // .time-description nodes that getDuration may need.
                MatchDuration duration = isLive ? getDuration(elementContainer)
                        : MatchDuration.emptyDuration();
                AbstractScore score = isLive ? getScore(elementContainer, sportId) : null;
                LocalDateTime startDateTime = isLive ? null : getStartDateTime(elementContainer);
                parsedEvent = ParsedEvent.builder()
                        .name(elementContainer.attr("data-event-name").replaceAll("[\t\r\n]", ""))
                        .url(getDomain().getUrl() + id)
                        .id(id)
                        .showcaseOdds(Collections.unmodifiableMap(coefficients))
                        .startDateTime(startDateTime)
                        .score(score)
                        .matchTime(duration)
                        .build();
            }
        }
    }

    /**
     * Each div.category-container becomes one CategoryParser, whose headers, name and url are read
     * in its constructor.
     */
    public Stream<CategoryParser> getCategories(Document document) {
        return document.select("div.category-container").stream()
                .map(categoryContainer -> new CategoryParser(categoryContainer));
    }
}
