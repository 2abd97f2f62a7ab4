/*
 * Parses an ice hockey match page, given as a jsoup Document, into ParsedEventDetails under the
 * sport key icehockey. The public class only delegates. Each parse call builds a fresh inner
 * parser, and its constructor pairs bet-label regexes with handlers that turn a Matcher into a
 * stream of Outcome objects. Whole-match handlers take just the Matcher, while period handlers
 * also receive the period number. The overridden hooks read teams, odds, score and duration from
 * CSS classes on the page, sending period sub-games to the period table and every other bet group
 * to the whole-match table.
 */
package ru.brivaren.melbet.xparser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.icehockey.CorrectScore;
import ru.brivaren.melbet.betcalculator.icehockey.CorrectScoreByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.DoubleChanceByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.IndividualTotalGoals;
import ru.brivaren.melbet.betcalculator.icehockey.Result;
import ru.brivaren.melbet.betcalculator.icehockey.ResultByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScore;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScoreByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScoreInEachPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.ToWinMatchWithHandicap;
import ru.brivaren.melbet.betcalculator.icehockey.ToWinMatchWithHandicapByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoals;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoalsOddEven;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoalsUnderOverByPeriod;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.IceHockeyScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Entry point as an EventDetailsParser; it has no fields, so one instance can serve any number of
 * pages.
 */
public class XIcehockeyMatchDetails implements EventDetailsParser {

    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A new inner parser per call keeps whatever state it gathers from one page apart from the
        // next; redirectedToUrl is not used.
        return new InnerXIceHockeyMatchDetails().parse(document);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return IceHockeyScore.class;
    }

    @Override
    public String getSport() {
        return "icehockey";
    }

    /**
     * Inherits the matching machinery from AbstractXbetEventDetailsParser and supplies only the
     * hockey pattern tables and page lookups.
     */
    private static class InnerXIceHockeyMatchDetails extends AbstractXbetEventDetailsParser {

        private InnerXIceHockeyMatchDetails() {
            // Handlers registered with fillRegexMethods take only the Matcher; those registered
            // with fillRegexMethodsByPeriod also receive the period number, which the label text
            // itself does not carry.
            fillRegexMethods("^(FirstTeam|SecondTeam|Draw)?(?: Or )?(X|FirstTeam|SecondTeam)?",
                    this::getResult);
            fillRegexMethods("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getTotalGoals);
            fillRegexMethods("^Individual Total (FirstTeam|SecondTeam) (.?\\d+(?:\\.\\d+)?) (Over|Under)",
                    this::getIndividualTotalGoals);
            fillRegexMethods("^Correct\\s+Score\\s+(\\d+)-(\\d+)",
                    this::getCorrectScore);
            fillRegexMethods("^Total Even - (Yes|No)",
                    this::getTotalGoalsParity);
            fillRegexMethods("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)",
                    this::getToWinMatchWithHandicap);
            // Unlike most patterns these two have no ^ anchor, so the phrase may sit anywhere in
            // the label; an In Each Period label does not match this first one because " To Score
            // - " needs the dash right after Score.
            fillRegexMethods("Team (FirstTeam|SecondTeam) To Score - (Yes|No)",
                    this::getTeamToScore);
            fillRegexMethods("Team (FirstTeam|SecondTeam) To Score In Each Period - (Yes|No)",
                    this::getTeamToScoreInEachPeriod);
            // Anchored at both ends, so the label must be exactly 1X2 followed by one team or Draw
            // token.
            fillRegexMethodsByPeriod("^1X2 (FirstTeam|SecondTeam|Draw)$",
                    this::getResultByPeriod);
            fillRegexMethodsByPeriod("^(FirstTeam|SecondTeam|Draw) Or (X|FirstTeam|SecondTeam)",
                    this::getDoubleChanceByPeriod);
            fillRegexMethodsByPeriod("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)",
                    this::getToWinMatchWithHandicapByPeriod);
            fillRegexMethodsByPeriod("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getTotalGoalsByPeriod);
            fillRegexMethodsByPeriod("^Correct\\s+Score\\s+(\\d+)-(\\d+)",
                    this::getCorrectScoreByPeriod);
            // Group 2 captures the period digit from the label, but the handler uses the period
            // number passed in instead.
            fillRegexMethodsByPeriod("(First|Second)_Team_To_Score_-_(\\d)\\w*_Period\\.(yes|no)",
                    this::getTeamToScoreByPeriod);
        }

        /**
         * No start time is extracted; this hook always returns null.
         */
        @Override
        String getMatchStart(Document document) {
            return null;
        }

        /**
         * Tests the joined text of all betTypeName descendants, so "2 Period Total" counts as a
         * period block while "Period 2" does not; the pattern is recompiled on every call.
         */
        private boolean isPeriodBlock(Element e) {
            // a block whose title starts with "<n> Period"
            String betTypeName = e.getElementsByClass("betTypeName").text().trim();
            Pattern p = Pattern.compile("^\\d+\\sPeriod");
            return p.matcher(betTypeName).find();
        }

        /**
         * Both groups are digits only, so "Correct Score 3-2" gives first 3 and second 2, and
         * parseInt never sees a sign or decimal point.
         */
        private Stream<Outcome> getCorrectScore(Matcher matcher) {
            return Stream.of(
                    CorrectScore.first(Integer.parseInt(matcher.group(1)))
                            .second(Integer.parseInt(matcher.group(2)))
            );
        }

        private void fillOddsByPeriod(Element span) {
            // Group 1 captures the digits in titles such as "2 Period", and the span is handled
            // together with regexMethodsByPeriod, whose handlers take a period number.
            Pattern p = Pattern.compile("(\\d+)\\sPeriod");
            fillOddsByPart(span, p, regexMethodsByPeriod);
        }

        /**
         * Both groups are optional. With a second token, FirstTeam Or X gives hd, SecondTeam Or X
         * gives ad, and any other pair, such as FirstTeam Or SecondTeam, gives ha. With only a
         * first token, FirstTeam gives home, SecondTeam gives away and Draw gives draw.
         */
        private Stream<Outcome> getResult(Matcher matcher) {
            String first = matcher.group(1);
            String second = matcher.group(2);
            if (Objects.nonNull(second)) {
                if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                    return Stream.of(Result.hd());
                } else if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                    return Stream.of(Result.ad());
                } else {
                    return Stream.of(Result.ha());
                }
            } else {
                if ("FirstTeam".equalsIgnoreCase(first)) {
                    return Stream.of(Result.home());
                } else if ("SecondTeam".equalsIgnoreCase(first)) {
                    return Stream.of(Result.away());
                } else {
                    return Stream.of(Result.draw());
                }
            }
        }

        /**
         * Group 1 picks the team and group 2 holds the Yes/No word that getOn turns into the on
         * flag; the pattern admits only the two team tokens, so anything other than FirstTeam is
         * the second team.
         */
        private Stream<Outcome> getTeamToScore(Matcher matcher) {
            boolean on = EventDetailsParser.getOn(matcher.group(2));
            if ("FirstTeam".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(TeamToScore.first().on(on));
            } else {
                return Stream.of(TeamToScore.second().on(on));
            }
        }

        private Stream<Outcome> getTeamToScoreInEachPeriod(Matcher matcher) {
            boolean on = EventDetailsParser.getOn(matcher.group(2));
            if ("FirstTeam".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(TeamToScoreInEachPeriod.first().on(on));
            } else {
                return Stream.of(TeamToScoreInEachPeriod.second().on(on));
            }
        }

        /**
         * This label uses First or Second rather than FirstTeam or SecondTeam, and group 3 holds
         * the lower-case yes/no word.
         */
        private Stream<Outcome> getTeamToScoreByPeriod(Matcher matcher, int period) {
            boolean on = EventDetailsParser.getOn(matcher.group(3));
            if ("First".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(TeamToScoreByPeriod.period(period).first().on(on));
            } else {
                return Stream.of(TeamToScoreByPeriod.period(period).second().on(on));
            }
        }

        private Stream<Outcome> getResultByPeriod(Matcher matcher, int period) {
            String first = matcher.group(1);
            ResultByPeriod.Builder1 p = ResultByPeriod.period(period);
            if ("FirstTeam".equalsIgnoreCase(first)) {
                return Stream.of(p.home());
            } else if ("SecondTeam".equalsIgnoreCase(first)) {
                return Stream.of(p.away());
            } else {
                return Stream.of(p.draw());
            }
        }

        /**
         * The pattern requires both tokens: FirstTeam Or X gives hd, SecondTeam Or X gives ad, and
         * every other combination gives ha.
         */
        private Stream<Outcome> getDoubleChanceByPeriod(Matcher matcher, int period) {
            String first = matcher.group(1);
            String second = matcher.group(2);
            DoubleChanceByPeriod.Builder1 p = DoubleChanceByPeriod.period(period);
            if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(p.hd());
            } else if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(p.ad());
            } else {
                return Stream.of(p.ha());
            }
        }

        private Stream<Outcome> getTotalGoals(Matcher matcher) {
            // The goals group is unsigned; for example "Total Over 5.5" parses 5.5, passes it
            // through roundToHalf and builds an over outcome.
            double expectedTotal = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            // A "- No" answer names no outcome; Exactly, or no mode, yields exact.
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalGoals.over(expectedTotal));
            } else if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalGoals.under(expectedTotal));
            } else {
                return Stream.of(TotalGoals.exact(expectedTotal));
            }
        }

        private Stream<Outcome> getTotalGoalsByPeriod(Matcher matcher, int period) {
            double expectedTotal = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            TotalGoalsUnderOverByPeriod.Builder1 pb = TotalGoalsUnderOverByPeriod.period(period);
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(pb.over(expectedTotal));
            } else if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(pb.under(expectedTotal));
            } else {
                return Stream.of(pb.exact(expectedTotal));
            }
        }

        /**
         * Group 2 allows one leading character before the digits, so a signed value such as +1.5
         * or -0.5 reaches Double.parseDouble, and the result goes through roundToHalf before over
         * or under is chosen from group 3.
         */
        private Stream<Outcome> getIndividualTotalGoals(Matcher matcher) {
            IndividualTotalGoals.Builder1 b1;
            if ("FirstTeam".equalsIgnoreCase(matcher.group(1))) {
                b1 = IndividualTotalGoals.first();
            } else {
                b1 = IndividualTotalGoals.second();
            }
            String mode = matcher.group(3);
            double expectedTotal = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group(2)));
            if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(b1.over(expectedTotal));
            } else {
                return Stream.of(b1.under(expectedTotal));
            }

        }

        private Stream<Outcome> getCorrectScoreByPeriod(Matcher matcher, int period) {
            return Stream.of(
                    CorrectScoreByPeriod.period(period).first(Integer.parseInt(matcher.group(1)))
                            .second(Integer.parseInt(matcher.group(2)))
            );
        }

        private Stream<Outcome> getTotalGoalsParity(Matcher matcher) {
            // When getOn reports true for the captured Yes/No word the outcome is even; otherwise
            // it is odd.
            if (EventDetailsParser.getOn(matcher.group(1))) {
                return Stream.of(TotalGoalsOddEven.even());
            } else {
                return Stream.of(TotalGoalsOddEven.odd());
            }
        }

        private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher) {
            String team = matcher.group("team");
            // The goals value keeps its sign; a FirstTeam label with (-1.5) gives
            // home(roundToHalf(-1.5)).
            double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            if ("FirstTeam".equalsIgnoreCase(team)) {
                return Stream.of(ToWinMatchWithHandicap.home(goals));
            } else {
                return Stream.of(ToWinMatchWithHandicap.away(goals));
            }
        }

        private Stream<Outcome> getToWinMatchWithHandicapByPeriod(Matcher matcher, int period) {
            String team = matcher.group("team");
            double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            ToWinMatchWithHandicapByPeriod.Builder1 p = ToWinMatchWithHandicapByPeriod.period(period);
            if ("FirstTeam".equalsIgnoreCase(team)) {
                return Stream.of(p.home(goals));
            } else {
                return Stream.of(p.away(goals));
            }
        }

        @Override
        AbstractScore getScore(Document document) {
            // The first two c-tablo-count__num values form the match score and the rest are read
            // in pairs as period scores; for example, 3,2,1,0,1,1,1,1 gives "3:2 (1:0, 1:1, 1:1)".
            Elements tabloCount = document.getElementsByClass("c-tablo-count__num");
            String goals = tabloCount.stream()
                    .limit(2)
                    .map(Element::text)
                    .collect(Collectors.joining(":"));
            List<String> periodElems = tabloCount.stream()
                    .skip(2)
                    .map(Element::text)
                    .collect(Collectors.toList());
            List<String> periods = new ArrayList<>();
            for (int i = 0; i < periodElems.size(); i++) {
                String s = periodElems.get(i);
                // The index advances twice per pass, so each period consumes two consecutive
                // values: home first, then away.
                i++;
                String str = s + ":" +  periodElems.get(i);
                periods.add(str);
            }
            String periodsStr = String.join(", ", periods);
            return new IceHockeyScore(String.format("%s (%s)", goals, periodsStr));
        }

        @Override
        void fillTeamsAndOdds(Document document) {
            // At least two c-tablo__team elements are needed; the first becomes home and the
            // second away.
            Elements teams = document.getElementsByClass("c-tablo__team");
            setHomeAwayTeam(teams.get(0).text(), teams.get(1).text());
            // Only the first two two-column groups are read as whole-match odds.
            document.getElementsByClass("bet_group_col cols2").stream()
                    .limit(2)
                    .forEach(this::fillOdds);
            document.getElementsByClass("sub-game").stream()
                    .filter(this::isPeriodBlock)
                    .forEach(this::fillOddsByPeriod);
            // Remaining bet groups whose title is not a period title are read as whole-match odds.
            document.getElementsByClass("bet_group").stream()
                    .filter(e -> !isPeriodBlock(e))
                    .forEach(this::fillOdds);
        }

        @Override
        MatchDuration getDuration(Document document) {
            Elements tabloText = document.getElementsByClass("c-tablo__text");
            if (!tabloText.isEmpty()) {
                // The last c-tablo__text element holds the clock text; with none present, an empty
                // duration is returned.
                String time = tabloText.get(tabloText.size() - 1).text();
                return MatchDuration.time(time);
            }
            return MatchDuration.emptyDuration();
        }

    }

}
