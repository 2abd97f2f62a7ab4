/*
 * Parses baseball event pages: each parse call builds a new inner parser, whose constructor
 * registers one key pattern per baseball market, and hands the page to the shared parsing in
 * AbstractMbetEventDetailsParser. Every handler reads the named groups of a matched selection key
 * and wraps one outcome from the baseball bet-calculator types in a stream; the exception is
 * getFirst5InningsResult, whose default branch returns an empty stream. Handicap markets take
 * their line from parenthesised page text near the price rather than from the key. Scores are
 * built as BaseballScore, the same class getScoreClass reports.
 */
package ru.brivaren.melbet.mparser;

import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.betcalculator.baseball.ExtraInnings;
import ru.brivaren.melbet.betcalculator.baseball.First5InningsResult;
import ru.brivaren.melbet.betcalculator.baseball.First5InningsTotalRuns;
import ru.brivaren.melbet.betcalculator.baseball.Innings1To9Result;
import ru.brivaren.melbet.betcalculator.baseball.Innings1To9TotalRuns;
import ru.brivaren.melbet.betcalculator.baseball.MatchResult;
import ru.brivaren.melbet.betcalculator.baseball.TeamTotalRuns;
import ru.brivaren.melbet.betcalculator.baseball.ToWinInnings1To9WithHandicap;
import ru.brivaren.melbet.betcalculator.baseball.ToWinMatchWithHandicap;
import ru.brivaren.melbet.betcalculator.baseball.TotalRuns;
import ru.brivaren.melbet.betcalculator.baseball.TotalRunsParity;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.BaseballScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Парсер матча по бейсболу.
 */
public class BaseballMatchDetails implements EventDetailsParser {
    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A new instance per call keeps odds and team names from one page out of the next, since
        // they are fields of the inner parser.
        return new InnerBaseballMatchDetails().parse(document, redirectedToUrl);
    }

    private static class InnerBaseballMatchDetails extends AbstractMbetEventDetailsParser {

        private InnerBaseballMatchDetails() {
            // The handler checks only "1" and "draw", so "3" falls through to away.
            fillRegexMethods("Match_Result\\d*\\.(?<result>1|draw|3)", this::getMatchResult);

            // goals accepts forms such as 4, 4.5 or .5, e.g. First_5_Innings_Total_Runs.Over_4.5
            // yields over(4.5).
            fillRegexMethods("First_5_Innings_Total_Runs\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)",
                    this::getFirst5InningsTotalRuns);
            fillRegexMethods("First_5_Innings_Result\\d*\\.RN_(?<result>[HDA])", this::getFirst5InningsResult);

            // Only H or A comes from the key; the handicap value comes from getHandicapGoals.
            fillRegexMethods("To_Win_Match_With_Handicap\\d*\\.HB_(?<result>[HA])", this::getToWinMatchWithHandicap);

            // Because the whole key must match, this pattern does not also catch First_5_Innings,
            // team or inning total keys, whose names begin with other text.
            fillRegexMethods("Total_Runs\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalRuns);

            // inning is a single digit and \w* skips a suffix such as rd, e.g.
            // To_Win_3rd_Inning_With_Handicap.HB_A gives inning 3, away.
            fillRegexMethods("To_Win_(?<inning>\\d)\\w*_Inning_With_Handicap\\d*\\.HB_(?<result>[HA])",
                    this::getToWinInnings1To9WithHandicap);
            // The \w* after Result lets extra word characters stand before the dot.
            fillRegexMethods("(?<inning>\\d)\\w*_Inning_Result\\w*\\.RN_(?<result>[HDA])", this::getInnings1To9Result);
            fillRegexMethods("(?<inning>\\d)\\w*_Inning_Total_Runs\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)",
                    this::getInnings1To9TotalRuns);

            // For example, Second_Team_Total_Runs.Under_3.5 yields second().under(3.5).
            fillRegexMethods("(?<team>First|Second)_Team_Total_Runs\\w*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)",
                    this::getTeamTotalRuns);

            fillRegexMethods("Total_Runs_Odd_Or_Even\\w*\\.(?<parity>odd|even)", this::getTotalRunsParity);

            // on is yes or no in any case and is passed as text to EventDetailsParser.getOn.
            fillRegexMethods("Extra_Innings\\.(?<on>yes|no)", this::getExtraInnings);

        }

        private Stream<Outcome> getMatchResult(Matcher matcher, Element span) {
            if ("1".equalsIgnoreCase(matcher.group("result"))){
                return Stream.of(MatchResult.home());
            } else if ("draw".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(MatchResult.draw());
            } else {
                return Stream.of(MatchResult.away());
            }
        }

        /**
         * Lowercasing covers H, D or A matched in either case, as all patterns ignore case.
         */
        private Stream<Outcome> getFirst5InningsResult(Matcher matcher, Element span) {
            String result = matcher.group("result").toLowerCase();

            switch (result) {
                case "h":
                    return Stream.of(First5InningsResult.home());
                case "d":
                    return Stream.of(First5InningsResult.draw());
                case "a":
                    return Stream.of(First5InningsResult.away());
                default:
                    return Stream.empty();
            }
        }

        private Stream<Outcome> getFirst5InningsTotalRuns(Matcher matcher, Element span) {
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(First5InningsTotalRuns.under(goals));
            } else {
                return Stream.of(First5InningsTotalRuns.over(goals));
            }
        }

        /**
         * goals is read from page text, not from the key, and is 0 when no parenthesised number is
         * found.
         */
        private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher, Element span) {
            double goals = getHandicapGoals(span);

            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(ToWinMatchWithHandicap.home(goals));
            } else {
                return Stream.of(ToWinMatchWithHandicap.away(goals));
            }
        }

        private Stream<Outcome> getTotalRuns(Matcher matcher, Element span) {
            double goals = Double.parseDouble(matcher.group("goals"));

            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalRuns.under(goals));
            } else {
                return Stream.of(TotalRuns.over(goals));
            }
        }

        /**
         * The inning comes from the key and the handicap from the page text next to the price.
         */
        private Stream<Outcome> getToWinInnings1To9WithHandicap(Matcher matcher, Element span) {
            int inning = Integer.parseInt(matcher.group("inning"));
            double goals = getHandicapGoals(span);

            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(ToWinInnings1To9WithHandicap.inning(inning).home(goals));
            } else {
                return Stream.of(ToWinInnings1To9WithHandicap.inning(inning).away(goals));
            }
        }

        private Stream<Outcome> getInnings1To9Result(Matcher matcher, Element span) {
            int inning = Integer.parseInt(matcher.group("inning"));

            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(Innings1To9Result.home(inning));
            } else if ("D".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(Innings1To9Result.draw(inning));
            } else {
                return Stream.of(Innings1To9Result.away(inning));
            }
        }

        /**
         * For example, 7th_Inning_Total_Runs.Under_1.5 gives inning 7 and under(1.5).
         */
        private Stream<Outcome> getInnings1To9TotalRuns(Matcher matcher, Element span) {
            int inning = Integer.parseInt(matcher.group("inning"));
            double goals = Double.parseDouble(matcher.group("goals"));

            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(Innings1To9TotalRuns.inning(inning).under(goals));
            } else {
                return Stream.of(Innings1To9TotalRuns.inning(inning).over(goals));
            }
        }

        /**
         * team picks the builder, then mode picks under or over on it.
         */
        private Stream<Outcome> getTeamTotalRuns(Matcher matcher, Element span) {
            double goals = Double.parseDouble(matcher.group("goals"));

            TeamTotalRuns.Builder1 teamBuilder;

            if ("First".equalsIgnoreCase(matcher.group("team"))) {
                teamBuilder = TeamTotalRuns.first();
            } else {
                teamBuilder = TeamTotalRuns.second();
            }

            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(teamBuilder.under(goals));
            } else {
                return Stream.of(teamBuilder.over(goals));
            }
        }

        /**
         * Any parity other than even can only be odd here, since the pattern allows nothing else.
         */
        private Stream<Outcome> getTotalRunsParity(Matcher matcher, Element span) {
            if ("even".equalsIgnoreCase(matcher.group("parity"))) {
                return Stream.of(TotalRunsParity.even());
            } else {
                return Stream.of(TotalRunsParity.odd());
            }
        }

        private Stream<Outcome> getExtraInnings(Matcher matcher, Element span) {
            return Stream.of(ExtraInnings.on(EventDetailsParser.getOn(matcher.group("on"))));
        }

        /**
         * Receives the text extracted by the base class, "0:0" when the page held no score.
         */
        @Override
        AbstractScore getScore(String scoreString) {
            return new BaseballScore(scoreString);
        }
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return BaseballScore.class;
    }

    @Override
    public String getSport() {
        return "baseball";
    }
}
