/*
 * Shared machinery that turns a bookmaker event page, given as a jsoup Document, into
 * ParsedEventDetails. Subclasses register regex-to-outcome functions in the maps below, usually
 * from a constructor. They also implement fillTeamsAndOdds, which must call setHomeAwayTeam before
 * any fill method, because bet texts are normalised by replacing the two team names with FirstTeam
 * and SecondTeam. Each fill method walks the bet_type elements of a block, fully matches the
 * normalised text against every registered pattern, and stores the price of every produced outcome
 * in the shared odds map. parse settles the status first and collects odds, score and duration
 * only for events that are not finished.
 */
package ru.brivaren.melbet.xparser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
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
import ru.brivaren.melbet.parser.RegexpOutcomeFunction;

/**
 * Базовый класс парсеров страниц событий.
 */
abstract class AbstractXbetEventDetailsParser {
    /**
     * Both groups are optional, so the pattern can match zero characters at the start of any text;
     * for example, FirstTeam Or X gives group 1 FirstTeam and group 2 X.
     */
    static final String RESULT_PATTERN = "^(FirstTeam|SecondTeam|Draw)?(?: Or )?(X|FirstTeam|SecondTeam)?";

    /**
     * Group 1 holds Yes or No; for example, Total Even - Yes gives Yes.
     */
    static final String TOTAL_GOALS_PARITY_PATTERN = "^Total Even - (Yes|No)";

    /**
     * Anchored at both ends, with group 1 as the outcome; for example, 1X2 Draw gives Draw.
     */
    static final String MATCH_RESULT_PATTERN = "^1X2 (FirstTeam|SecondTeam|Draw)$";
    static final String DOUBLE_CHANCE_PATTERN = "^(FirstTeam|SecondTeam|Draw) Or (X|FirstTeam|SecondTeam)";

    /**
     * Named groups are mode (absent means an exact total), goals (integer or decimal) and on (the
     * Yes/No suffix). For example, Total Over 8.5 gives mode Over and goals 8.5, while Total 7- No
     * gives no mode, goals 7 and on No. A trailing (3Way) is accepted and adds no group.
     */
    static final String TOTAL_GOALS_PATTERN = "^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)"
            + "(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?";

    static final String TOTAL_POINTS_PARITY_BY_TEAM_PATTERN =
            "^Individual Total (?<team>FirstTeam|SecondTeam) (?<parity>Even|Odd)";

    /**
     * The c in the word is written as the escape for the Cyrillic small letter es, so text spelled
     * with a Latin c does not match. The goals group allows one leading sign character, so
     * FirstTeam (-1.5) after the word yields team FirstTeam and goals -1.5.
     */
    static final String TO_WIN_MATCH_WITH_HANDICAP_PATTERN =
            "^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)";

    static final String CORRECT_SCORE_PATTERN = "^Correct\\s+Score\\s+(\\d+)-(\\d+)";

    static final String INDIVIDUAL_TOTAL_GOALS_PATTERN =
            "^Individual Total (FirstTeam|SecondTeam) (.?\\d+(?:\\.\\d+)?) (Over|Under)";

    static final String TOTAL_GOALS_BY_TEAM_PATTERN = "^Individual\\s3Way\\sTotal\\s"
            + "(?<team>FirstTeam|SecondTeam)\\s(?<mode>Over|Under|Exact)\\s(?<goals>.?\\d+(?:\\.\\d+)?)";

    /**
     * Compiled case-sensitively and unanchored; group 1 is the set number, so 2 Set gives 2.
     */
    static final Pattern SET_PATTERN = Pattern.compile("(\\d+)\\sSet");

    /**
     * Placeholders that stand in for the real team names in bet texts, so one set of patterns fits
     * every event.
     */
    static final String FIRST_TEAM = "FirstTeam";

    static final String SECOND_TEAM = "SecondTeam";

    /**
     * Accumulated across every fill call of this instance and handed to the result as is; a later
     * put for an equal outcome replaces the earlier price.
     */
    final Map<Outcome, Double> odds = new HashMap<>();

    /**
     * Keys are distinct Pattern objects, and Pattern has no value equality, so registering the
     * same regex twice adds a second entry. HashMap iteration order is unspecified, and every
     * matching entry contributes.
     */
    final Map<Pattern, Function<Matcher, Stream<Outcome>>> regexMethods = new HashMap<>();

    /**
     * Functions in this map also receive a part number read from the block header. The period,
     * quarter, halves, sets and innings maps share this shape and differ only in which fill method
     * registers into them.
     */
    final Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethodsByPeriod =
            new HashMap<>();

    final Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethodsByQuarter =
            new HashMap<>();

    final Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethodsByInning =
            new HashMap<>();

    final Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethodsByHalves =
            new HashMap<>();

    final Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethodsBySets =
            new HashMap<>();

    final Map<Pattern, Function<Matcher, Stream<Outcome>>> regexMethodsByFirstFiveInnings =
            new HashMap<>();

    /**
     * Set by setHomeAwayTeam; getParseString calls replaceAll on these names, so a null value
     * throws NullPointerException.
     */
    private String homeTeam;

    private String awayTeam;

    /**
     * @param span element.
     */
    final void fillOdds(Element span) {
        Elements betTypes = span.getElementsByClass("bet_type");
        for (Element betType : betTypes) {
            // заполнение коэф
            String parseString = getParseString(betType);
            for (Map.Entry<Pattern, Function<Matcher, Stream<Outcome>>> entry : regexMethods.entrySet()) {
                Matcher matcher = entry.getKey().matcher(parseString);
                // matches() requires the whole normalised text to fit the pattern, so any extra
                // trailing words make it miss.
                if (matcher.matches()) {
                    // getPrice is evaluated once per outcome, so a function that yields several
                    // outcomes stores the same price under each; an empty stream stores nothing.
                    entry.getValue().apply(matcher).forEach(o -> odds.put(o, getPrice(betType)));
                }
            }
        }
    }

    final String getParseString(Element betType) {
        // Team names are used as regexes, and treatParentheses escapes only their parentheses so
        // that a name such as Team (U21) matches literally. The home name is replaced before the
        // away name.
        return betType.text().replaceAll(treatParentheses(homeTeam), FIRST_TEAM).
                replaceAll(treatParentheses(awayTeam), SECOND_TEAM);
    }

    final void fillOddsByPart(Element span, Pattern pattern,
                              Map<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> regexMethods) {
        String betTypeName = span.getElementsByClass("betTypeName").text();
        Matcher matcher = pattern.matcher(betTypeName);
        // find() takes the first match anywhere in the header; with no match the part is 0. For
        // example, header 3 Inning with INNING_PATTERN yields 3.
        int part = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        Elements betTypes = span.getElementsByClass("bet_type");
        for (Element betType : betTypes) {
            String parseString = getParseString(betType);
            for (Map.Entry<Pattern, RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>>> entry :
                    regexMethods.entrySet()) {
                // The header matcher is no longer needed, so the variable is reused for each bet
                // pattern.
                matcher = entry.getKey().matcher(parseString);
                if (matcher.matches()) {
                    entry.getValue().apply(matcher, part).forEach(o -> odds.put(o, getPrice(betType)));
                }
            }
        }
    }

    String treatParentheses(String text) {
        // For example, Team (U21) becomes Team \(U21\); both the regex and the replacement need
        // doubled backslashes.
        return text.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
    }

    final double getPrice(Element betType) {
        // Reads the first sibling of the bet_type element. It throws IndexOutOfBoundsException
        // when there is no sibling and NumberFormatException when the text is not a number.
        return Double.parseDouble(betType.siblingElements().get(0)
                .text());
    }

    /**
     * Метод заполнения мап ряда методов.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethods(String regex, Function<Matcher, Stream<Outcome>> function) {
        // Case-insensitive, which is why the outcome functions compare groups with
        // equalsIgnoreCase.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethods.put(pattern, function);
    }

    /**
     * Метод заполнения мап ряда методов с периодом.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethodsByPeriod(String regex,
                                        RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethodsByPeriod.put(pattern, function);
    }

    /**
     * Метод заполнения мап ряда методов с четвертью.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethodsByQuarter(String regex,
                                         RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethodsByQuarter.put(pattern, function);
    }

    /**
     * Метод заполнения мап ряда методов с половиной.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethodsByHalves(String regex,
                                        RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethodsByHalves.put(pattern, function);
    }

    /**
     * Метод заполнения мап ряда методов с сетом.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethodsBySets(String regex,
                                      RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethodsBySets.put(pattern, function);
    }

    /**
     * Метод заполнения мап ряда методов с иннингом.
     *
     * @param regex    String regex
     * @param function function
     */
    final void fillRegexMethodsByInnings(String regex,
                                         RegexpOutcomeFunction<Matcher, Integer, Stream<Outcome>> function) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        regexMethodsByInning.put(pattern, function);
    }

    /**
     * Метод заполнения мап регулярных выражений для первых пяти иннингов.
     *
     * @param function function.
     */
    final void fillRegexMethodsByFirstFiveInnings(Function<Matcher, Stream<Outcome>> function) {
        // The regex is fixed, so only 1X2 lines are recognised in the first-five-innings block.
        Pattern pattern = Pattern.compile(MATCH_RESULT_PATTERN, Pattern.CASE_INSENSITIVE);
        regexMethodsByFirstFiveInnings.put(pattern, function);
    }

    final boolean isSetBlock(Element e) {
        String betTypeName = e.getElementsByClass("betTypeName").text().trim();
        // Unanchored find, so 2 Set anywhere in the header counts.
        return SET_PATTERN.matcher(betTypeName).find();
    }

    final void fillOddsBySet(Element span) {
        fillOddsByPart(span, SET_PATTERN, regexMethodsBySets);
    }

    final void setHomeAwayTeam(String homeTeam, String awayTeam) {
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
    }


    final ParsedEventDetails parse(Document document) {
        // A preloader means the odds table has not rendered; the event is reported as live with
        // nothing else filled.
        if (!document.getElementsByClass("d-table_preloader").isEmpty()) {
            return ParsedEventDetails.builder().status("live").build();
        }
        String status = getStatus(document);
        ParsedEventDetails.ParsedEventDetailsBuilder builder = ParsedEventDetails.builder().status(status);
        // Finished events return before fillTeamsAndOdds runs, so no odds, score or team names are
        // set.
        if ("finished".equals(status)) {
            return builder.build();
        }

        // Must run before the builder reads homeTeam and awayTeam, since the subclass sets them
        // here.
        fillTeamsAndOdds(document);

        return builder.odds(odds)
                .matchTime(getDuration(document))
                .score(getScore(document))
                .homeTeam(homeTeam)
                .awayTeam(awayTeam)
                .build();
    }

    String getStatus(Document document) {
        // The event counts as finished when the first c-events_not_text element sits directly
        // inside a template tag; a missing element or any other parent falls through.
        if (document.getElementsByClass("c-events_not_text").stream().findFirst().map(Element::parent).
                map(Element::tagName).filter(tag -> "template".equals(tag)).isPresent()) {
            return "finished";
        }
        Element mainTablo = document.getElementsByClass("mainTablo").first();
        if (mainTablo == null) {
            return "finished";
        }

        // The selector needs an element carrying both the cur-time and line classes; without one
        // the event is live, with one it is pre-match.
        if (document.select(".cur-time.line").isEmpty()) {
            return "live";
        }

        return "preMatch";
    }

    abstract AbstractScore getScore(Document document);

    abstract void fillTeamsAndOdds(Document document);

    abstract MatchDuration getDuration(Document document);

    abstract String getMatchStart(Document document);


}
