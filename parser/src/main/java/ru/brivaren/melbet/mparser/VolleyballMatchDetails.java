/*
 * Turns a parsed volleyball event page into betting outcomes and a volleyball score. The public
 * class hands each parse call to a new private subclass of AbstractMbetEventDetailsParser. That
 * subclass's constructor registers one regex per market name, each paired with a handler that
 * receives the Matcher for that name and the related span and returns a stream of one outcome.
 * Thresholds, sides and set numbers come from named regex groups, while handicap values are read
 * from the span through getHandicapGoals.
 */
package ru.brivaren.melbet.mparser;

import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.VolleyballScore;
import ru.brivaren.melbet.betcalculator.volleyball.HandicapBettingPoints;
import ru.brivaren.melbet.betcalculator.volleyball.HandicapBettingSets;
import ru.brivaren.melbet.betcalculator.volleyball.SetBetting;
import ru.brivaren.melbet.betcalculator.volleyball.SetHandicapPoints;
import ru.brivaren.melbet.betcalculator.volleyball.SetTotalPoints;
import ru.brivaren.melbet.betcalculator.volleyball.SetTotalPointsParity;
import ru.brivaren.melbet.betcalculator.volleyball.ToWinMatch;
import ru.brivaren.melbet.betcalculator.volleyball.ToWinSet;
import ru.brivaren.melbet.betcalculator.volleyball.TotalPoints;
import ru.brivaren.melbet.betcalculator.volleyball.TotalPointsParity;
import ru.brivaren.melbet.betcalculator.volleyball.TotalPointsTeam;
import ru.brivaren.melbet.betcalculator.volleyball.TotalSets;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

public class VolleyballMatchDetails implements EventDetailsParser {

    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A fresh inner parser is built on every call, so the patterns registered in its
        // constructor are set up anew each time and nothing is kept between calls.
        return new InnerVolleyballMatchDetails().parse(document, redirectedToUrl);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return VolleyballScore.class;
    }

    @Override
    public String getSport() {
        // Same key that the overview parser uses to pick VolleyballScore for live events.
        return "volleyball";
    }

    private static class InnerVolleyballMatchDetails extends AbstractMbetEventDetailsParser {
        private InnerVolleyballMatchDetails() {
            // A group name read in a handler must exist in its pattern, or Matcher.group throws
            // IllegalArgumentException; the optional digits after several market names also admit
            // numbered variants of one market.
            fillRegexMethods("Set_Betting\\.(?<home>\\d+)_(?<away>\\d+)", this::getSetBetting);
            fillRegexMethods("Handicap_Betting_Sets\\d*\\.HB_(?<result>[HA])", this::getHandicapBettingSets);
            fillRegexMethods("Handicap_Betting_Points\\d*\\.HB_(?<result>[HA])", this::getHandicapBettingPoints);
            // Example: "Total_Sets.Over_3.5" gives mode Over and goals 3.5, and "Over_4" also
            // matches because the fraction is optional.
            fillRegexMethods("Total_Sets\\d*\\.(?<mode>Under|Over)_(?<goals>\\d+(?:\\.\\d+)?)", this::getTotalSets);
            fillRegexMethods("Total_Points\\d*\\.(?<mode>Under|Over)_(?<goals>\\d+(?:\\.\\d+)?)", this::getTotalPoints);
            fillRegexMethods("Total_Points_Odd_Or_Even\\.(?<parity>odd|even)", this::getTotalParity);
            fillRegexMethods("Total_Points_\\((?<team>First_Team|Second_Team)\\)\\d*\\.(?<mode>Under|Over)_" +
                    "(?<goals>\\d+(?:\\.\\d+)?)", this::getTotalPointsTeam);
            // The leading digits are the set number and \w* skips an ordinal suffix, so
            // "3rd_Set_Handicap_Points.HB_A" yields set 3 and the away side.
            fillRegexMethods("(?<set>\\d+)\\w*_Set_Handicap_Points\\d*\\.HB_(?<result>[HA])",
                    this::getSetHandicapPoints);
            fillRegexMethods("(?<set>\\d+)\\w*_Set_Total_Points\\d*\\.(?<mode>Under|Over)_(?<goals>\\d+(?:\\.\\d+)?)",
                    this::getSetTotalPoints);
            fillRegexMethods("(?<set>\\d+)\\w*_Set_Total_Points_Odd_or_Even\\.(?<parity>odd|even)",
                    this::getSetTotalPointsParity);
            fillRegexMethods("To_Win_(?<set>\\d+)\\w*_Set.RN_(?<result>[HA])", this::getToWinSet);
            // Only one digit is captured, which getToWinMatch turns into a side.
            fillRegexMethods("To_Win_Match\\.(?<result>\\d)", this::getToWinMatch);
        }

        /**
         * Example: "Set_Betting.3_1" becomes the outcome for a 3 to 1 set result, home count
         * first.
         */
        private Stream<Outcome> getSetBetting(Matcher matcher, Element span) {
            int home = Integer.parseInt(matcher.group("home"));
            int away = Integer.parseInt(matcher.group("away"));
            return Stream.of(SetBetting.goalsHome(home).goalsAway(away));
        }

        /**
         * The side comes from the H or A group, but the handicap value is not in the name, so it
         * is taken from the span.
         */
        private Stream<Outcome> getHandicapBettingSets(Matcher matcher, Element span) {
            double goals = getHandicapGoals(span);
            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(HandicapBettingSets.home(goals));
            } else {
                return Stream.of(HandicapBettingSets.away(goals));
            }
        }

        private Stream<Outcome> getHandicapBettingPoints(Matcher matcher, Element span) {
            double goals = getHandicapGoals(span);
            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(HandicapBettingPoints.home(goals));
            } else {
                return Stream.of(HandicapBettingPoints.away(goals));
            }
        }

        /**
         * The pattern allows only Under or Over, so any mode other than under means over; the
         * threshold is parsed from the goals group as a double.
         */
        private Stream<Outcome> getTotalSets(Matcher matcher, Element span) {
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalSets.under(goals));
            } else {
                return Stream.of(TotalSets.over(goals));
            }
        }

        private Stream<Outcome> getTotalPoints(Matcher matcher, Element span) {
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalPoints.under(goals));
            } else {
                return Stream.of(TotalPoints.over(goals));
            }
        }

        private Stream<Outcome> getTotalParity(Matcher matcher, Element span) {
            if ("even".equalsIgnoreCase(matcher.group("parity"))) {
                return Stream.of(TotalPointsParity.even());
            } else {
                return Stream.of(TotalPointsParity.odd());
            }
        }

        /**
         * First_Team maps to team 1 and, since the pattern admits only one other name, Second_Team
         * maps to 2.
         */
        private Stream<Outcome> getTotalPointsTeam(Matcher matcher, Element span) {
            int team = "First_Team".equalsIgnoreCase(matcher.group("team")) ? 1 : 2;
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalPointsTeam.team(team).under(goals));
            } else {
                return Stream.of(TotalPointsTeam.team(team).over(goals));
            }
        }

        /**
         * Joins the set number from the name with the handicap value read from the span.
         */
        private Stream<Outcome> getSetHandicapPoints(Matcher matcher, Element span) {
            int set = Integer.parseInt(matcher.group("set"));
            double goals = getHandicapGoals(span);
            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(SetHandicapPoints.set(set).home(goals));
            } else {
                return Stream.of(SetHandicapPoints.set(set).away(goals));
            }
        }

        /**
         * Example: "2nd_Set_Total_Points.Under_45.5" gives an under outcome at 45.5 for set 2.
         */
        private Stream<Outcome> getSetTotalPoints(Matcher matcher, Element span) {
            int set = Integer.parseInt(matcher.group("set"));
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(SetTotalPoints.set(set).under(goals));
            } else {
                return Stream.of(SetTotalPoints.set(set).over(goals));
            }
        }

        private Stream<Outcome> getSetTotalPointsParity(Matcher matcher, Element span) {
            int set = Integer.parseInt(matcher.group("set"));
            if ("even".equalsIgnoreCase(matcher.group("parity"))) {
                return Stream.of(SetTotalPointsParity.set(set).even());
            } else {
                return Stream.of(SetTotalPointsParity.set(set).odd());
            }
        }

        /**
         * H selects the home side and the only other allowed letter, A, the away side.
         */
        private Stream<Outcome> getToWinSet(Matcher matcher, Element span) {
            int set = Integer.parseInt(matcher.group("set"));
            if ("H".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(ToWinSet.set(set).home());
            } else {
                return Stream.of(ToWinSet.set(set).away());
            }
        }

        /**
         * "1" selects home; any other single digit the pattern accepts falls through to away.
         */
        private Stream<Outcome> getToWinMatch(Matcher matcher, Element span) {
            if ("1".equalsIgnoreCase(matcher.group("result"))) {
                return Stream.of(ToWinMatch.home());
            } else {
                return Stream.of(ToWinMatch.away());
            }
        }

        /**
         * Receives the raw score text and leaves its interpretation to VolleyballScore.
         */
        @Override
        AbstractScore getScore(String scoreString) {
            return new VolleyballScore(scoreString);
        }
    }
}
