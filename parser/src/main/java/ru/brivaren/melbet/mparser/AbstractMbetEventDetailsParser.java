/*
 * Turns a jsoup page for one event into a ParsedEventDetails. parse first runs parseHtml, which
 * sends every element carrying data-selection-price through the registered key patterns into the
 * odds map and picks the team names; it then reads duration, start, score and status straight from
 * the document. Subclasses must register their patterns through fillRegexMethods before parse
 * runs, because getOutCome only sees what is already in regexMethods, and they supply
 * getScore(String) to build their own score type. The odds map and the team fields are filled
 * during parse, so one instance holds the data of one page.
 */
package ru.brivaren.melbet.mparser;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Разобрать страницу с деталями события.
 */
@SuppressWarnings("PMD.AbstractClassWithoutAnyMethod")
abstract class AbstractMbetEventDetailsParser {

    /**
     * Both names stay empty unless parseHtml finds one or two data-member-link elements.
     */
    private String homeTeam = "";
    private String awayTeam = "";

    /**
     * Spans are split at this index: those from index 10 on are read first and the first 10 last,
     * so for an outcome present in both groups the price from the first 10 wins.
     */
    private static final Integer SKIP_COUNT = 10;
    /**
     * A later put for an equal outcome replaces the earlier price.
     */
    private final Map<Outcome, Double> odds = new HashMap<>();
    /**
     * Each compiled key pattern maps to the handler that turns a whole-key match into outcomes;
     * entries are added only through fillRegexMethods.
     */
    private final Map<Pattern, BiFunction<Matcher, Element, Stream<Outcome>>> regexMethods = new HashMap<>();

    static final String TOTAL_GOALS_PARITY_PATTERN = "Total_Goals\\d*\\.(odd|even)";

    /**
     * Groups 1 and 2 capture the two numbers at the end of the key, e.g. Correct_Score.2_1 gives 2
     * and 1.
     */
    static final String CORRECT_SCORE_PATTERN = "Correct_Score.*\\.(\\d+)_(\\d+)";

    /**
     * Matches a URL ending in live/popular, optionally followed by .htm or .html, in any letter
     * case.
     */
    private static final Pattern LIVE_POPULAR_PATTERN = Pattern.compile("live/popular(\\.html?)?$",
            Pattern.CASE_INSENSITIVE);

    abstract AbstractScore getScore(String scoreString);

    /**
     * Java evaluates the constructor arguments left to right, so getDuration reads
     * time-description before getScore(Document) removes any inside cl-left; putting the score
     * first could lose the duration text.
     */
    final ParsedEventDetails parse(Document document, String redirectedToUrl) {
        parseHtml(document);
        return new ParsedEventDetails(
                odds,
                getDuration(document),
                getMatchStart(document),
                getScore(getScore(document)),
                homeTeam,
                awayTeam,
                getStatus(document, redirectedToUrl));
    }

    /**
     * Returns everything from the first digits:digits pair to the end of the cl-left text, because
     * the greedy .* inside the group runs on, e.g. "3:2 (1:0, 2:2)" stays whole. It changes the
     * document by removing the time-description children first. Falls back to "0:0" when there is
     * no event-description, no cl-left or no such pair.
     */
    private String getScore(Document document) {
        if (document.getElementsByClass("event-description").isEmpty()) {
            return "0:0";
        }

        Element clLeft = document.getElementsByClass("cl-left").first();

        if (Objects.isNull(clLeft)) {
            return "0:0";
        }

        clLeft.getElementsByClass("time-description").remove();

        Pattern pattern = Pattern.compile("(\\d+:\\d+\\s*\\(?.*\\)?).*");

        Matcher matcher = pattern.matcher(clLeft.text());

        return matcher.find() ? matcher.group(1) : "0:0";
    }

    /**
     * The redirect check comes first; otherwise the first cl-left decides: red means live, grey
     * finished, neither unknown, and no cl-left at all means preMatch.
     */
    private String getStatus(Document document, String redirectedToUrl) {
        if (Objects.nonNull(redirectedToUrl) && LIVE_POPULAR_PATTERN.matcher(redirectedToUrl).find()) {
            // с таким url редирект бывает, если матч закончился
            return "finished";
        }

        Elements elements = document.getElementsByClass("cl-left");

        if (elements.isEmpty()) {
            return "preMatch";
        } else {
            Element scoreElement = elements.first();

            if (scoreElement.hasClass("red")) {
                return "live";
            } else if (scoreElement.hasClass("grey")) {
                return "finished";
            } else {
                return "unknown";
            }
        }
    }

    /**
     * Every outcome returned for a span gets the same price, and span text that is not a number
     * makes parseDouble throw NumberFormatException.
     */
    private void fillOdds(Element span) {
        getOutCome(span).forEach(o -> odds.put(o, getPrice(span)));
    }

    /**
     * Returns null, not an empty string, when no element has this class; otherwise the joined text
     * of all matches.
     */
    private String getMatchStart(Document document) {
        Elements data = document.getElementsByClass("date ");
        if (data.isEmpty()) {
            return null;
        }
        return data.text();
    }


    /**
     * возвращает продолжительность матча.
     */
    private MatchDuration getDuration(Document document) {
        Elements timeDesc = document.getElementsByClass("time-description");

        if (timeDesc.isEmpty()) {
            return MatchDuration.emptyDuration();
        }

        // Takes the first child of the second child node of the first time-description element and
        // drops newlines and spaces, e.g. "45 : 00" becomes "45:00".
        String time = timeDesc
                .get(0)
                .childNode(1)
                .childNode(0)
                .outerHtml()
                .replaceAll("\n", "")
                .replaceAll(" ", "");

        if (!time.matches(".*\\d.*")) {
            // не нашли числа
            return MatchDuration.halfTime();
        }

        if (document.getElementsByClass("additional-time").isEmpty()) {
            return MatchDuration.time(time);
        } else {
            // Keeps only digits, plus, minus and colon, e.g. "+ 3 min" becomes "+3".
            String additionalTime = document
                    .getElementsByClass("additional-time").text()
                    .replaceAll("[^\\d+\\-:]", "");
            return MatchDuration.additionalTime(time, additionalTime);
        }
    }

    private double getPrice(Element span) {
        return Double.parseDouble(span.text());
    }

    private void parseHtml(Document document) {
        Elements spans = document.getElementsByAttribute("data-selection-price");

        spans.stream()
                .skip(SKIP_COUNT)
                .forEach(this::fillOdds);

        spans.stream()
                .limit(SKIP_COUNT)
                .forEach(this::fillOdds);

        // определяем команды
        Elements teamsElements = document.getElementsByAttribute("data-member-link");

        if (teamsElements.size() == 1) {
            // только домашняя
            homeTeam = teamsElements.get(0).text();
        } else if (teamsElements.size() == 2) {
            // обе команды
            // порядок команд на странице не гарантирован, поэтому смотрим на номер первой
            String firstNumber = Optional.ofNullable(document.getElementsByClass("member-number").first())
                    .map(Element::text)
                    .orElse("1");

            // A missing member-number counts as "1" and keeps page order, while "2" swaps the two
            // names. With zero or more than two links both names stay empty.
            if (firstNumber.startsWith("1")) {
                homeTeam = teamsElements.get(0).text();
                awayTeam = teamsElements.get(1).text();
            } else {
                homeTeam = teamsElements.get(1).text();
                awayTeam = teamsElements.get(0).text();
            }
        }
    }

    private Stream<Outcome> getOutCome(Element span) {
        String selectionKey = span.attr("data-selection-key").replaceAll("^\\d+@", "");

        // Only the first matching pattern in HashMap iteration order is used; with no match the
        // span adds no odds.
        for (Map.Entry<Pattern, BiFunction<Matcher, Element, Stream<Outcome>>> entry : regexMethods.entrySet()) {
            Matcher matcher = entry.getKey().matcher(selectionKey);

            if (matcher.matches()) {
                return entry.getValue().apply(matcher, span);
            }
        }

        return Stream.empty();
    }

    /**
     * @param span ссылка на элемент с коэфициентом
     * @return гандикап из скобок либо 0
     */
    final double getHandicapGoals(Element span) {
        // Finds a signed number in parentheses, e.g. "Home ( -1.5 ) 1.90" gives -1.5.
        Pattern pattern = Pattern.compile("\\(\\s*([+-]?\\d+(?:\\.\\d*)?)\\s*\\)");

        String text = span.parent().text();
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }

        //если не нашли в том же родительском элементе ищем в дедушке
        text = span.parent().parent().text();
        matcher = pattern.matcher(text);

        if (matcher.find()) {
            return Double.parseDouble(matcher.group(1));
        }

        // Zero means neither the parent nor the grandparent text held a parenthesised number.
        return 0;
    }

    /**
     * Patterns ignore letter case and must match the whole selection key, since getOutCome uses
     * matches().
     */
    final void fillRegexMethods(String regex, BiFunction<Matcher, Element, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethods.put(pattern, function);
    }

}
