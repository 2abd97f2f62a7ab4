/*
 * Turns the market keys of a basketball event page into betting outcomes. BasketballMatchDetails
 * is the public entry point: parse hands the page to a new InnerBasketballMatchDetails, whose
 * constructor registers, through fillRegexMethods, one regular expression per market key along
 * with the handler that builds outcomes from a matching key. Each handler reads the named or
 * numbered groups of the Matcher and walks a builder chain (period, then team, then under/over or
 * parity) to return a Stream holding one Outcome, or an empty Stream for a code it does not
 * handle. Only the two handicap handlers read the span element itself. Scores use BasketballScore,
 * both in getScoreClass and in the inner getScore.
 */
package ru.brivaren.melbet.mparser;

import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.betcalculator.basketball.MatchWinnerIncludingAllOT;
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeHalfResult;
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeQuarterResult;
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeResult;
import ru.brivaren.melbet.betcalculator.basketball.OvertimeInMatch;
import ru.brivaren.melbet.betcalculator.basketball.QuarterWithMostPoints;
import ru.brivaren.melbet.betcalculator.basketball.ResultHalf;
import ru.brivaren.melbet.betcalculator.basketball.ResultQuarter;
import ru.brivaren.melbet.betcalculator.basketball.ToWinMatchWithHandicapQuarters;
import ru.brivaren.melbet.betcalculator.basketball.ToWinWithHandicap;
import ru.brivaren.melbet.betcalculator.basketball.TotalPoints;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByQuarterOV;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByTeam;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByTeamByQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsHalves;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsInHighestScoringQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsInHighestScoringQuarterOV;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsInLowestScoringQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsInLowestScoringQuarterOV;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsParity;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsParityByHalves;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsParityByTeamByHalves;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsParityByTeamByQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsTeam;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.BasketballScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Public basketball parser: it holds no state and passes the parsing work to the private inner
 * class.
 */
public class BasketballMatchDetails implements EventDetailsParser {
   @Override
   public ParsedEventDetails parse(Document document, String redirectedUrl) {
      // A new inner parser is built on every call, so its constructor registers the full pattern
      // table again each time and no parser instance is shared between calls.
      return new InnerBasketballMatchDetails().parse(document, redirectedUrl);
   }

   /**
    * Must name the same score type that the inner getScore creates, BasketballScore.
    */
   @Override
   public Class<? extends AbstractScore> getScoreClass() {
      return BasketballScore.class;
   }

   @Override
   public String getSport() {
      return "basketball";
   }

   /**
    * Holds the pattern-to-handler table for basketball markets. Every handler has the signature
    * (Matcher, Element) to Stream of Outcome, so it can be passed to fillRegexMethods as a method
    * reference.
    */
   private static class InnerBasketballMatchDetails extends AbstractMbetEventDetailsParser {
      /**
       * All registration happens here, so a key is only recognised once its pattern and handler
       * are added in this constructor. Many patterns accept trailing digits (\d*) after the market
       * name, so numbered copies of the same market map to the same handler.
       */
      private InnerBasketballMatchDetails() {
         // Group 1 holds the result code. For example, "Normal_Time_Result.draw" passes "draw" to
         // getNormalTimeResult, and "Normal_Time_Result2.HA" passes "HA".
         fillRegexMethods("Normal_Time_Result\\d*\\.(HD|HA|AD|1|draw|3)", this::getNormalTimeResult);
         fillRegexMethods("Overtime_In_Match\\.(yes|no)", this::getOverTimeInMatch);
         // Group 1 is the quarter number after "Quarter". If it is empty, Integer.parseInt in the
         // handler throws NumberFormatException.
         fillRegexMethods("Quarter_With_Most_Points.Quarter(\\d*).*", this::getQuarterWithMostPoints);
         // Group 1 is Under or Over and group 2 is the threshold. For example,
         // "Total_Points.Over_160.5" gives "Over" and "160.5". The threshold allows an optional
         // fractional part.
         fillRegexMethods("Total_Points\\d*\\.(Under|Over)_(\\d*(?:\\.\\d*)?)", this::getTotalPoints);
         fillRegexMethods("Total_Points\\d*\\.(odd|even)", this::getTotalPointsParity);
         // The parentheses around the team are literal and escaped. For example,
         // "Total_Points_(First_Team).Under_80.5" gives team "First", mode "Under" and goals
         // "80.5".
         fillRegexMethods("Total_Points_\\((?<team>First|Second)_Team\\)\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsTeam);
         // The half number is captured as digits, and the ordinal suffix is absorbed by \w*. For
         // example, "Total_Points_(Second_Team)_-_2nd_Half.Over_40.5" gives half "2" and team
         // "Second".
         fillRegexMethods("Total_Points_\\((?<team>First|Second)_Team\\)_-_(?<half>\\d*)\\w*_Half\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsByTeam);
         fillRegexMethods("(?<half>\\d*)\\w*_Half_Result\\d*\\.(?<result>HD|AD|HA)", this::getResultHalf);
         fillRegexMethods("(?<quarter>\\d*)\\w*_Quarter_Result\\d*\\.(?<result>HD|AD|HA)", this::getResultQuarter);
         fillRegexMethods("Total_Points_-_(?<half>\\d*)\\w*_Half\\d*\\.(?<parity>odd|even)", this::getTotalPointsParityByHalves);
         fillRegexMethods("Total_Points_\\((?<team>First|Second)_Team\\)_-_(?<quarter>\\d*)\\w*_Quarter\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsByTeamByQuarter);
         // Unlike the other team-by-half pattern, this one captures exactly one half digit, so the
         // half group can never be empty here.
         fillRegexMethods("Total_Points_\\((?<team>First|Second)_Team\\)_-_(?<half>\\d)\\w*_Half\\d*\\.(?<parity>odd|even)", this::getTotalPointsParityByTeamByHalves);
         fillRegexMethods("Total_Points_-_(?<half>\\d*)\\w*_Half\\w*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsHalves);
         // These keys use single-letter codes after "RN_" (H, A or D) and are separate from the
         // two-letter double-chance codes captured on the half-result line above.
         fillRegexMethods("(?<half>\\d)\\w*_Half_Result\\d*.RN_(?<result>[HAD])", this::getNormalTimeHalfResult);
         fillRegexMethods("(?<quarter>\\d)\\w*_Quarter_Result\\d*.RN_(?<result>[HAD])", this::getNormalTimeQuarterResult);
         fillRegexMethods("Total_Points_-_(?<quarter>\\d)\\w*_Quarter\\d*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsByQuarter);
         fillRegexMethods("Total_Points_In_Lowest_Scoring_Quarter\\d*\\.(?<parity>odd|even)", this::getTotalPointsInLowestScoringQuarterOV);
         fillRegexMethods("Total_Points_In_Highest_Scoring_Quarter\\w*\\.(?<parity>even|odd)", this::getTotalPointsInHighestScoringQuarterOV);
         fillRegexMethods("Total_Points_In_Highest_Scoring_Quarter\\w*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsInHighestScoringQuarter);
         fillRegexMethods("Total_Points_In_Lowest_Scoring_Quarter\\w*\\.(?<mode>Under|Over)_(?<goals>\\d*(?:\\.\\d*)?)", this::getTotalPointsInLowestScoringQuarter);
         // The key names only the period and the side. The handicap value is not in the key, so
         // the handler reads it from the span.
         fillRegexMethods("To_Win_(?<part>Match|1st_Half|2nd_Half)_With_Handicap\\d*\\.HB_(?<winner>[HA])", this::getToWinWithHandicap);
         fillRegexMethods("To_Win_(?<quarter>\\d)\\w+_Quarter_With_Handicap\\d*.HB_(?<winner>[HA])", this::getToWinMatchWithHandicapQuarters);
         fillRegexMethods("Total_Points_-_(?<quarter>\\d)\\w*_Quarter\\d*\\.(?<parity>odd|even)", this::getTotalPointsByQuarterOV);
         fillRegexMethods("Total_Points_\\((?<team>First|Second)_Team\\)_-_(?<quarter>\\d)\\w*_Quarter\\d*\\.(?<parity>odd|even)", this::getTotalPointsParityByTeamByQuarter);
         // Only H and A are accepted, so this market never produces a draw outcome.
         fillRegexMethods("Match_Winner_Including_All_OT.HB_(?<result>[HA])", this::getMatchWinnerIncludingAllOT);
      }

      /**
       * Called by the base parser to turn a score string into the sport-specific score object.
       */
      @Override
      AbstractScore getScore(final String scoreString) {
         return new BasketballScore(scoreString);
      }

      /**
       * Maps the six codes allowed by the pattern to NormalTimeResult outcomes. "1" is home, "3"
       * is away, and "draw" is the draw. The two-letter codes are lowercased first so that "HA"
       * reaches the "ha" case.
       */
      private Stream<Outcome> getNormalTimeResult(final Matcher matcher, final Element span) {
         switch (matcher.group(1).toLowerCase()) {
            case "1":
               return Stream.of(NormalTimeResult.home());
            case "draw":
               return Stream.of(NormalTimeResult.draw());
            case "3":
               return Stream.of(NormalTimeResult.away());
            case "ha":
               return Stream.of(NormalTimeResult.ha());
            case "ad":
               return Stream.of(NormalTimeResult.ad());
            case "hd":
               return Stream.of(NormalTimeResult.hd());
            // Given the pattern, every captured code hits a case above. Any other value would give
            // no outcome rather than an error.
            default:
               return Stream.empty();
         }
      }

      private Stream<Outcome> getOverTimeInMatch(final Matcher matcher, final Element span) {
         // EventDetailsParser.getOn turns the captured "yes" or "no" into the flag that
         // OvertimeInMatch.on receives.
         final boolean on = EventDetailsParser.getOn(matcher.group(1));
         return Stream.of(OvertimeInMatch.on(on));
      }

      private Stream<Outcome> getQuarterWithMostPoints(final Matcher matcher, final Element span) {
         // For example, "Quarter_With_Most_Points.Quarter3" gives quarter 3.
         return Stream.of(QuarterWithMostPoints.quarter(Integer.parseInt(matcher.group(1))));
      }

      private Stream<Outcome> getTotalPoints(final Matcher matcher, final Element span) {
         // For example, "Over_160.5" yields total 160.5. An empty threshold capture makes
         // Double.parseDouble throw NumberFormatException.
         final double total = Double.parseDouble(matcher.group(2));
         // Only "over" selects the over outcome. The pattern allows just Under or Over, so
         // anything else is under.
         if ("over".equalsIgnoreCase(matcher.group(1))) {
            return Stream.of(TotalPoints.over(total));
         }
         return Stream.of(TotalPoints.under(total));
      }

      private Stream<Outcome> getTotalPointsParity(final Matcher matcher, final Element span) {
         // The pattern allows only odd or even, so anything that is not "even" is treated as odd.
         if ("even".equalsIgnoreCase(matcher.group(1))) {
            return Stream.of(TotalPointsParity.even());
         }
         return Stream.of(TotalPointsParity.odd());
      }

      /**
       * The "goals" group holds a points threshold. The team picks the first or second builder,
       * and the mode then picks under or over on that builder.
       */
      private Stream<Outcome> getTotalPointsTeam(final Matcher matcher, final Element span) {
         final String mode = matcher.group("mode");
         final String team = matcher.group("team");
         final double goals = Double.parseDouble(matcher.group("goals"));
         final TotalPointsTeam.Builder1 teamBuilder;
         // Any team text other than "first" selects the second team. The pattern allows only First
         // or Second.
         if ("first".equalsIgnoreCase(team)) {
            teamBuilder = TotalPointsTeam.first();
         } else {
            teamBuilder = TotalPointsTeam.second();
         }
         if ("under".equalsIgnoreCase(mode)) {
            return Stream.of(teamBuilder.under(goals));
         }
         return Stream.of(teamBuilder.over(goals));
      }

      /**
       * Builds the outcome in three steps: choose the half, then bind the team as 1 or 2, then
       * apply under or over with the threshold.
       */
      private Stream<Outcome> getTotalPointsByTeam(final Matcher matcher, final Element span) {
         final String mode = matcher.group("mode");
         final int team = "first".equalsIgnoreCase(matcher.group("team")) ? 1 : 2;
         final String half = matcher.group("half");
         final double goals = Double.parseDouble(matcher.group("goals"));
         final TotalPointsByTeam.Builder1 halfBuilder;
         // Only half "1" selects the first half, so "2", or an empty half capture, selects the
         // second half.
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = TotalPointsByTeam.first();
         } else {
            halfBuilder = TotalPointsByTeam.second();
         }
         // The team can only be set on the half builder (Builder1 to Builder2), so the half must
         // be chosen before the team.
         final TotalPointsByTeam.Builder2 teamBuilder = halfBuilder.team(team);
         if ("under".equalsIgnoreCase(mode)) {
            return Stream.of(teamBuilder.under(goals));
         }
         return Stream.of(teamBuilder.over(goals));
      }

      /**
       * Handles the two-letter codes HD, HA and AD for one half. The result is lowercased first so
       * the switch matches the uppercase captures.
       */
      private Stream<Outcome> getResultHalf(final Matcher matcher, final Element span) {
         final String half = matcher.group("half");
         final String result = matcher.group("result").toLowerCase();
         final ResultHalf.Builder1 halfBuilder;
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = ResultHalf.first();
         } else {
            halfBuilder = ResultHalf.second();
         }
         switch (result) {
            case "hd":
               return Stream.of(halfBuilder.hd());
            case "ha":
               return Stream.of(halfBuilder.ha());
            case "ad":
               return Stream.of(halfBuilder.ad());
            default:
               return Stream.empty();
         }
      }

      /**
       * The quarter number is passed straight to ResultQuarter.quarter. For example,
       * "3rd_Quarter_Result.AD" yields ResultQuarter.quarter(3).ad().
       */
      private Stream<Outcome> getResultQuarter(final Matcher matcher, final Element span) {
         // An empty quarter capture, allowed by \d* in the pattern, makes parseInt throw
         // NumberFormatException.
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         final String result = matcher.group("result");
         switch (result.toLowerCase()) {
            case "hd":
               return Stream.of(ResultQuarter.quarter(quarter).hd());
            case "ha":
               return Stream.of(ResultQuarter.quarter(quarter).ha());
            case "ad":
               return Stream.of(ResultQuarter.quarter(quarter).ad());
            default:
               return Stream.empty();
         }
      }

      /**
       * Parity of the total points in one half. Half "1" is the first half and any other value is
       * the second.
       */
      private Stream<Outcome> getTotalPointsParityByHalves(final Matcher matcher, final Element span) {
         final String half = matcher.group("half");
         final String parity = matcher.group("parity");
         final TotalPointsParityByHalves.Builder1 halfBuilder;
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = TotalPointsParityByHalves.first();
         } else {
            halfBuilder = TotalPointsParityByHalves.second();
         }
         if ("even".equalsIgnoreCase(parity)) {
            return Stream.of(halfBuilder.even());
         }
         return Stream.of(halfBuilder.odd());
      }

      /**
       * Builder order is quarter, then team, then mode. For example,
       * "Total_Points_(First_Team)_-_2nd_Quarter.Over_20.5" gives quarter(2).team(1).over(20.5).
       */
      private Stream<Outcome> getTotalPointsByTeamByQuarter(final Matcher matcher, final Element span) {
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         final String mode = matcher.group("mode");
         final int team = "first".equalsIgnoreCase(matcher.group("team")) ? 1 : 2;
         final double goals = Double.parseDouble(matcher.group("goals"));
         final TotalPointsByTeamByQuarter.Builder2 teamBuilder =
               TotalPointsByTeamByQuarter.quarter(quarter).team(team);
         // This handler tests for "over" and falls back to under, the reverse of the team and half
         // handlers. With only two modes the result is the same.
         if ("over".equalsIgnoreCase(mode)) {
            return Stream.of(teamBuilder.over(goals));
         }
         return Stream.of(teamBuilder.under(goals));
      }

      private Stream<Outcome> getTotalPointsParityByTeamByHalves(final Matcher matcher, final Element span) {
         // The first team maps to 1 and the second to 2, the same numbering the other team
         // handlers pass to their builders.
         final int team = matcher.group("team").equalsIgnoreCase("first") ? 1 : 2;
         final String half = matcher.group("half");
         final String parity = matcher.group("parity");
         final TotalPointsParityByTeamByHalves.Builder1 halfBuilder;
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = TotalPointsParityByTeamByHalves.first();
         } else {
            halfBuilder = TotalPointsParityByTeamByHalves.second();
         }
         // The team is bound after the half, and parity is applied last on the team builder.
         final TotalPointsParityByTeamByHalves.Builder2 teamBuilder = halfBuilder.team(team);
         if ("even".equalsIgnoreCase(parity)) {
            return Stream.of(teamBuilder.even());
         }
         return Stream.of(teamBuilder.odd());
      }

      /**
       * Totals for one half of the game. For example, "Total_Points_-_1st_Half.Under_85.5" gives
       * first().under(85.5).
       */
      private Stream<Outcome> getTotalPointsHalves(final Matcher matcher, final Element span) {
         final String half = matcher.group("half");
         final String mode = matcher.group("mode");
         final double goals = Double.parseDouble(matcher.group("goals"));
         final TotalPointsHalves.Builder1 halfBuilder;
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = TotalPointsHalves.first();
         } else {
            halfBuilder = TotalPointsHalves.second();
         }
         if ("under".equalsIgnoreCase(mode)) {
            return Stream.of(halfBuilder.under(goals));
         }
         return Stream.of(halfBuilder.over(goals));
      }

      /**
       * Single-letter result codes for a half: h is home, a is away and d is draw. The code is
       * lowercased before the switch.
       */
      private Stream<Outcome> getNormalTimeHalfResult(final Matcher matcher, final Element span) {
         final String half = matcher.group("half");
         final String result = matcher.group("result").toLowerCase();
         final NormalTimeHalfResult.Builder1 halfBuilder;
         if ("1".equalsIgnoreCase(half)) {
            halfBuilder = NormalTimeHalfResult.first();
         } else {
            halfBuilder = NormalTimeHalfResult.second();
         }
         switch (result) {
            case "h":
               return Stream.of(halfBuilder.home());
            case "a":
               return Stream.of(halfBuilder.away());
            case "d":
               return Stream.of(halfBuilder.draw());
            default:
               return Stream.empty();
         }
      }

      /**
       * Same mapping as the half handler, but the quarter number is parsed and passed to
       * NormalTimeQuarterResult.quarter.
       */
      private Stream<Outcome> getNormalTimeQuarterResult(final Matcher matcher, final Element span) {
         final int q = Integer.parseInt(matcher.group("quarter"));
         final String result = matcher.group("result").toLowerCase();
         switch (result) {
            case "h":
               return Stream.of(NormalTimeQuarterResult.quarter(q).home());
            case "a":
               return Stream.of(NormalTimeQuarterResult.quarter(q).away());
            case "d":
               return Stream.of(NormalTimeQuarterResult.quarter(q).draw());
            default:
               return Stream.empty();
         }
      }

      /**
       * The pattern captures exactly one quarter digit. For example,
       * "Total_Points_-_4th_Quarter.Over_25.5" gives quarter(4).over(25.5).
       */
      private Stream<Outcome> getTotalPointsByQuarter(final Matcher matcher, final Element span) {
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         final double goals = Double.parseDouble(matcher.group("goals"));
         final String mode = matcher.group("mode").toLowerCase();
         final TotalPointsByQuarter.Builder1 quarterBuilder = TotalPointsByQuarter.quarter(quarter);
         if ("over".equalsIgnoreCase(mode)) {
            return Stream.of(quarterBuilder.over(goals));
         }
         return Stream.of(quarterBuilder.under(goals));
      }

      /**
       * Parity of the points in the lowest-scoring quarter. Anything other than "even" gives odd.
       */
      private Stream<Outcome> getTotalPointsInLowestScoringQuarterOV(final Matcher matcher, final Element span) {
         if ("even".equalsIgnoreCase(matcher.group("parity"))) {
            return Stream.of(TotalPointsInLowestScoringQuarterOV.even());
         }
         return Stream.of(TotalPointsInLowestScoringQuarterOV.odd());
      }

      /**
       * Parity of the points in the highest-scoring quarter. It has the same even/odd fallback as
       * the lowest-quarter handler.
       */
      private Stream<Outcome> getTotalPointsInHighestScoringQuarterOV(final Matcher matcher, final Element span) {
         if ("even".equalsIgnoreCase(matcher.group("parity"))) {
            return Stream.of(TotalPointsInHighestScoringQuarterOV.even());
         }
         return Stream.of(TotalPointsInHighestScoringQuarterOV.odd());
      }

      /**
       * Under or over for the points in the highest-scoring quarter. Any mode other than "under"
       * gives over.
       */
      private Stream<Outcome> getTotalPointsInHighestScoringQuarter(final Matcher matcher, final Element span) {
         final double goals = Double.parseDouble(matcher.group("goals"));
         if ("under".equalsIgnoreCase(matcher.group("mode"))) {
            return Stream.of(TotalPointsInHighestScoringQuarter.under(goals));
         }
         return Stream.of(TotalPointsInHighestScoringQuarter.over(goals));
      }

      /**
       * Same as the highest-quarter handler, but for the lowest-scoring quarter.
       */
      private Stream<Outcome> getTotalPointsInLowestScoringQuarter(final Matcher matcher, final Element span) {
         final double goals = Double.parseDouble(matcher.group("goals"));
         if ("under".equalsIgnoreCase(matcher.group("mode"))) {
            return Stream.of(TotalPointsInLowestScoringQuarter.under(goals));
         }
         return Stream.of(TotalPointsInLowestScoringQuarter.over(goals));
      }

      /**
       * The handicap comes from getHandicapGoals on the span, not from the key. The period comes
       * from the part group, and the winner group picks the side.
       */
      private Stream<Outcome> getToWinWithHandicap(final Matcher matcher, final Element span) {
         final double goals = getHandicapGoals(span);
         final ToWinWithHandicap.Builder1 partBuilder;
         switch (matcher.group("part").toLowerCase()) {
            case "match":
               partBuilder = ToWinWithHandicap.match();
               break;
            case "1st_half":
               partBuilder = ToWinWithHandicap.firstHalf();
               break;
            // The pattern allows only Match, 1st_Half or 2nd_Half, so this branch is reached for
            // "2nd_half".
            default:
               partBuilder = ToWinWithHandicap.secondHalf();
               break;
         }
         // "A" gives the away side. Every other winner code (here only "H") gives the home side.
         if ("a".equalsIgnoreCase(matcher.group("winner"))) {
            return Stream.of(partBuilder.away(goals));
         }
         return Stream.of(partBuilder.home(goals));
      }

      /**
       * Same approach as the match and half handicap, but for a numbered quarter. For example,
       * "To_Win_2nd_Quarter_With_Handicap.HB_H" gives quarter(2).home() with the handicap read
       * from the span.
       */
      private Stream<Outcome> getToWinMatchWithHandicapQuarters(final Matcher matcher, final Element span) {
         final double goals = getHandicapGoals(span);
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         final ToWinMatchWithHandicapQuarters.Builder1 quarterBuilder = ToWinMatchWithHandicapQuarters.quarter(quarter);
         if ("a".equalsIgnoreCase(matcher.group("winner"))) {
            return Stream.of(quarterBuilder.away(goals));
         }
         return Stream.of(quarterBuilder.home(goals));
      }

      /**
       * Even/odd total for one quarter, built as quarter(n).even() or quarter(n).odd().
       */
      private Stream<Outcome> getTotalPointsByQuarterOV(final Matcher matcher, final Element span) {
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         if ("even".equalsIgnoreCase(matcher.group("parity"))) {
            return Stream.of(TotalPointsByQuarterOV.quarter(quarter).even());
         }
         return Stream.of(TotalPointsByQuarterOV.quarter(quarter).odd());
      }

      /**
       * The quarter is chosen first, then the team as 1 for "First" and 2 otherwise, then the
       * parity.
       */
      private Stream<Outcome> getTotalPointsParityByTeamByQuarter(final Matcher matcher, final Element span) {
         final String team = matcher.group("team");
         final int quarter = Integer.parseInt(matcher.group("quarter"));
         final TotalPointsParityByTeamByQuarter.Builder1 quarterBuilder =
               TotalPointsParityByTeamByQuarter.quarter(quarter);
         final TotalPointsParityByTeamByQuarter.Builder2 teamBuilder;
         if ("First".equalsIgnoreCase(team)) {
            teamBuilder = quarterBuilder.team(1);
         } else {
            teamBuilder = quarterBuilder.team(2);
         }
         if ("even".equalsIgnoreCase(matcher.group("parity"))) {
            return Stream.of(teamBuilder.even());
         }
         return Stream.of(teamBuilder.odd());
      }

      /**
       * Winner of the whole match including all overtime. An "H" code gives home and anything else
       * gives away.
       */
      private Stream<Outcome> getMatchWinnerIncludingAllOT(final Matcher matcher, final Element span) {
         if ("h".equalsIgnoreCase(matcher.group("result"))) {
            return Stream.of(MatchWinnerIncludingAllOT.home());
         }
         return Stream.of(MatchWinnerIncludingAllOT.away());
      }
   }
}
