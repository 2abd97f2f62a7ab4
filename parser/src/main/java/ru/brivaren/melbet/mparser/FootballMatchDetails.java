/*
 * Turns a football event page into a ParsedEventDetails by delegating to a nested parser built on
 * AbstractMbetEventDetailsParser. That nested parser's constructor registers pairs of a regular
 * expression, matched against market identifiers, and a handler. Each handler reads the captured
 * groups of a Matcher, and sometimes the page element, and returns a Stream of Outcome values.
 * Most handlers build these through the staged builders of the football bet classes. Scores are
 * represented as FootballScore, both in the class reported by getScoreClass and in the instance
 * made by the nested getScore.
 */
package ru.brivaren.melbet.mparser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.football.DrawHalves;
import ru.brivaren.melbet.betcalculator.football.FirstHalfFullTime;
import ru.brivaren.melbet.betcalculator.football.HalfWithMostGoals;
import ru.brivaren.melbet.betcalculator.football.IndividualTotalGoals;
import ru.brivaren.melbet.betcalculator.football.MatchResult;
import ru.brivaren.melbet.betcalculator.football.NotScoreTotal;
import ru.brivaren.melbet.betcalculator.football.Result;
import ru.brivaren.melbet.betcalculator.football.ResultHalf;
import ru.brivaren.melbet.betcalculator.football.TeamToScore;
import ru.brivaren.melbet.betcalculator.football.ToWinByGoals;
import ru.brivaren.melbet.betcalculator.football.ToWinFromBehind;
import ru.brivaren.melbet.betcalculator.football.ToWinMatchWithHandicap;
import ru.brivaren.melbet.betcalculator.football.ToWinToNil;
import ru.brivaren.melbet.betcalculator.football.TotalGoals;
import ru.brivaren.melbet.betcalculator.football.TotalGoalsParity;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.FootballScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Парсер для страницы футбольного события.
 */
public class FootballMatchDetails implements EventDetailsParser {
    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A fresh inner parser is built on every call, so its constructor registers all patterns
        // again and no inner instance is reused between calls.
        return new InnerFootballMatchDetails()
                .parse(document, redirectedToUrl);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        // Must stay consistent with the inner getScore, which constructs this same class from the
        // score text.
        return FootballScore.class;
    }

    @Override
    public String getSport() {
        return "football";
    }

    private static class InnerFootballMatchDetails extends AbstractMbetEventDetailsParser {

        /**
         * Registers every market pattern with its handler; handlers rely on the group numbers or
         * group names defined here, so changing a pattern's groups means changing its handler too.
         */
        private InnerFootballMatchDetails() {
            // Group 1 is "1", "draw" or "3", which getMatchResult maps to home, draw and away.
            fillRegexMethods("Match_Result\\.(1|draw|3)", this::getMatchResult);
            fillRegexMethods("Result\\.(HD|HA|AD)", this::getResult);
            // Groups 1 and 2 capture the two numbers of the score; only the matcher is handed to
            // the shared helper, and the span is ignored.
            fillRegexMethods("Correct_Score.*\\.(\\d+)_(\\d+)", (m, s)
                    -> EventDetailsParser.getCorrectScoreFootball(m));
            fillRegexMethods("Total_Goals(?:\\d*\\.|:)(Under|Over|Exactly)(?:[_:])(\\d+(?:\\.\\d+)?)",
                    this::getTotalGoals);
            // Groups: 1 is the optional "s" of Goal(s), 5 is First or Second (null when the
            // either-team form matched), 6 is an optional trailing digit, and 7 is yes/no; for
            // example, "To_Win_By_{2}_Goals_-_First_Team.yes" gives "s", "First", null and "yes".
            fillRegexMethods("To_Win_By_\\{\\d?}_Goal(s)?_-_((First_Team_or_Second_Team)|(" +
                            "(First|Second)_Team))(\\d)?\\.(yes|no)",
                    this::getToWinByGoals);
            // Group 4 is First or Second, or null for the either-team form, and group 5 is yes/no;
            // the pattern after it has the same layout.
            fillRegexMethods("To_Win_To_Nil_-_((First_Team_or_Second_Team)|((First|Second)_Team))\\.(yes|no)",
                    this::getToWinToNil);
            fillRegexMethods("To_Win_From_Behind_-_((First_Team_or_Second_Team)|((First|Second)_Team))\\.(yes|no)",
                    this::getToWinFromBehind);
            // Group 1 is the period and group 2 is H, A or D; the optional value after the colon
            // is captured but not read by the handler, which takes the handicap values from the
            // page instead.
            fillRegexMethods("To_Win_(Match|1st_Half|2nd_Half)_With_Handicap\\d*\\.HB_([HAD])(:(-?\\d+(\\.\\d+)?))?",
                    this::getToWinMatchWithHandicap);
            // Combined result-and-total markets are handed whole to the shared helper.
            fillRegexMethods("((First|Second)?Team?Win(OrDraw)?|Draw)(And)?Total(Under|Over)(\\d)?\\.(yes|no)",
                    (m, s) -> EventDetailsParser.getDrawTotalFootball(m));
            fillRegexMethods("Half_With_Most_Goals.*\\.(Half1st|DrawEqualNumber|Half2nd)",
                    this::getHalfWithMostGoals);
            // Named groups still count in numbering, so getTeamToScore reads the team as group 1,
            // the half as group 2 and yes/no as group 3.
            fillRegexMethods("(First_Team|Second_Team|Both_Teams)_To_Score(?:_-_(?<half>1st|2nd)_Half)?\\.(?<yesno>yes|no)",
                    this::getTeamToScore);
            // Each \w captures exactly one character, so ".HD" gives a first-half code of H and a
            // full-time code of D.
            fillRegexMethods("1st_Half___Full_Time\\.(\\w)(\\w)",
                    this::getFirstHalfFullTime);
            fillRegexMethods("Total_Goals\\d*\\.(odd|even)", this::getTotalGoalsParity);
            fillRegexMethods("Draw_(?<halves>At_Least_One_Half|In_Both_Halves)\\.(?<on>yes|no)",
                    this::getDrawHalves);
            fillRegexMethods("(?<team>First|Second)_Team_To_Win_(?<halves>At_Least_One_Half|Both_Halves)\\.(?<on>yes|no)",
                    this::getResultHalf);
            // The goals group allows one arbitrary leading character, so a sign passes through:
            // "Over_+1.5" parses to 1.5 and "Under_-0.5" to -0.5.
            fillRegexMethods("Total_Goals_\\((?<team>First|Second)_Team\\)\\d*\\.(?<mode>Over|Under)_(?<goals>.?\\d+(?:\\.\\d+)?)",
                    this::getIndividualTotalGoals);
            // The zero group matches only a "0" directly after the mode: "Under05" sets zero and
            // leaves "5" to \d*, while "Under25" leaves zero null.
            fillRegexMethods("(?<atLeast>AtLeast)?OneTeamNotToScoreAndTotal(?<mode>Under|Over)(?<zero>0)?\\d*\\.(?<on>yes|no)",
                    this::getNotScoreTotal);
        }

        /**
         * Chains the builder as atLeast, then under or over, then zero, then on; any mode other
         * than "under" takes the over branch, and the regex only admits Over there.
         */
        private Stream<Outcome> getNotScoreTotal(Matcher matcher, Element span) {
            boolean atLeast = Objects.nonNull(matcher.group("atLeast"));
            boolean zero = Objects.nonNull(matcher.group("zero"));
            boolean on = EventDetailsParser.getOn(matcher.group("on"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(NotScoreTotal.atLeast(atLeast)
                        .under().zero(zero).on(on));
            } else {
                return Stream.of(NotScoreTotal.atLeast(atLeast)
                        .over().zero(zero).on(on));
            }
        }

        /**
         * Chooses the team builder first, then applies the parsed line with under or over; for
         * example, "Total_Goals_(Second_Team).Under_1.5" produces second().under(1.5).
         */
        private Stream<Outcome> getIndividualTotalGoals(Matcher matcher, Element span) {
            IndividualTotalGoals.Builder1 teamBuilder;
            if ("first".equalsIgnoreCase(matcher.group("team"))) {
                teamBuilder = IndividualTotalGoals.first();
            } else {
                teamBuilder = IndividualTotalGoals.second();
            }

            double goals = Double.parseDouble(matcher.group("goals"));
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(teamBuilder.under(goals));
            } else {
                return Stream.of(teamBuilder.over(goals));
            }
        }

        /**
         * "halves" is either At_Least_One_Half or Both_Halves per the regex, so the else branch
         * covers Both_Halves.
         */
        private Stream<Outcome> getResultHalf(Matcher matcher, Element span) {
            ResultHalf.Builder1 teamBuilder;
            if ("first".equalsIgnoreCase(matcher.group("team"))) {
                teamBuilder = ResultHalf.first();
            } else {
                teamBuilder = ResultHalf.second();
            }
            boolean on = EventDetailsParser.getOn(matcher.group("on"));

            if ("At_Least_One_Half".equalsIgnoreCase(matcher.group("halves"))) {
                return Stream.of(teamBuilder.atLeastOneHalf().on(on));
            } else {
                return Stream.of(teamBuilder.bothHalves().on(on));
            }
        }

        /**
         * The "halves" group is mandatory in its pattern, so calling equalsIgnoreCase on it
         * directly cannot meet a null.
         */
        private Stream<Outcome> getDrawHalves(Matcher matcher, Element span) {
            boolean on = EventDetailsParser.getOn(matcher.group("on"));

            if (matcher.group("halves").equalsIgnoreCase("At_Least_One_Half")) {
                return Stream.of(DrawHalves.atLeastOneHalf().on(on));
            } else {
                return Stream.of(DrawHalves.inBothHalves().on(on));
            }
        }

        /**
         * Produces one outcome per handicap value found on the page, so the result may hold zero,
         * one or several outcomes.
         */
        private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher, Element span) {
            String half = matcher.group(1).toLowerCase();
            String winner = matcher.group(2);
            List<Double> valueLegs = new ArrayList<>();

            // Здесь идет дополнительный поиск по странице, чтобы найти элемент с реальным значением гандикапа.
            Elements coeffHandicapElem = span.parent().parent()
                    .getElementsByClass("coeff-handicap");
            if (!coeffHandicapElem.isEmpty()) {
                // Если нашли, разбираем значения гандикапа из текста элемента
                Pattern p = Pattern.compile("-?\\d+(?:\\.\\d+)?");
                Matcher m = p.matcher(coeffHandicapElem.get(0).text());
                // Every signed decimal in the text becomes one value, in order; for example, text
                // "-1.5, -2" yields -1.5 and -2.0, and text with no numbers yields none.
                while (m.find()) {
                    valueLegs.add(Double.parseDouble(m.group()));
                }
            }

            ToWinMatchWithHandicap.Builder1 b1;
            switch (half.toLowerCase()) {
                case "match":
                    b1 = ToWinMatchWithHandicap.match();
                    break;
                case "1st_half":
                    b1 = ToWinMatchWithHandicap.half1st();
                    break;
                case "2nd_half":
                    b1 = ToWinMatchWithHandicap.half2nd();
                    break;
                // Not reachable through the registered pattern, whose period group admits only the
                // three cases above.
                default:
                    return Stream.empty();
            }
            ToWinMatchWithHandicap.Builder2 b2;
            // The regex limits the winner to H, A or D, so anything other than H or A becomes a
            // draw.
            if ("h".equalsIgnoreCase(winner)) {
                b2 = b1.home();
            } else if ("a".equalsIgnoreCase(winner)) {
                b2 = b1.away();
            } else {
                b2 = b1.draw();
            }
            // When no coeff-handicap element exists, valueLegs is empty and the stream is empty,
            // so the market yields no outcome.
            return valueLegs.stream().map(b2::goals);
        }

        /**
         * Codes are lowercased first, so "Draw" from the page still reaches the draw case.
         */
        private Stream<Outcome> getMatchResult(Matcher matcher, Element span) {
            switch (matcher.group(1).toLowerCase()) {
                case "1":
                    return Stream.of(MatchResult.home());
                case "draw":
                    return Stream.of(MatchResult.draw());
                case "3":
                    return Stream.of(MatchResult.away());
                default:
                    return Stream.empty();
            }
        }

        /**
         * Maps the two-letter combined-result codes HD, HA and AD to the matching Result
         * factories.
         */
        private Stream<Outcome> getResult(Matcher matcher, Element span) {
            switch (matcher.group(1).toLowerCase()) {
                case "hd":
                    return Stream.of(Result.hd());
                case "ha":
                    return Stream.of(Result.ha());
                case "ad":
                    return Stream.of(Result.ad());
                default:
                    return Stream.empty();
            }
        }

        /**
         * Group 2 was matched as a decimal by the pattern, so parseDouble receives something like
         * "2.5"; "Exactly" falls to the last branch.
         */
        private Stream<Outcome> getTotalGoals(Matcher matcher, Element span) {
            String mode = matcher.group(1);
            double expectedTotal = Double.parseDouble(matcher.group(2));
            if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(TotalGoals.over(expectedTotal));
            } else if ("under".equalsIgnoreCase(mode)) {
                return Stream.of(TotalGoals.under(expectedTotal));
            } else {
                return Stream.of(TotalGoals.exact(expectedTotal));
            }
        }

        private Stream<Outcome> getToWinByGoals(Matcher matcher, Element span) {
            // True only when the plural "s" of Goal(s) was captured.
            boolean goals = Objects.nonNull(matcher.group(1));
            String team = matcher.group(5);
            // Set when any trailing digit follows the team name, not only a zero.
            boolean zero = Objects.nonNull(matcher.group(6));
            boolean on = EventDetailsParser.getOn(matcher.group(7));
            ToWinByGoals.Builder1 b1 = ToWinByGoals.goals(goals);
            ToWinByGoals.Builder2 b2;
            // Group 5 is null exactly when the First_Team_or_Second_Team alternative matched,
            // which selects the either-team builder.
            if (Objects.isNull(team)) {
                b2 = b1.firstOrSecond();
            } else if ("first".equalsIgnoreCase(team)) {
                b2 = b1.first();
            } else {
                b2 = b1.second();
            }
            return Stream.of(b2.zero(zero).on(on));
        }

        /**
         * Group 4 is null when the either-team alternative matched; otherwise it is First or
         * Second.
         */
        private Stream<Outcome> getToWinToNil(Matcher matcher, Element span) {
            String team = matcher.group(4);
            boolean on = EventDetailsParser.getOn(matcher.group(5));
            if (Objects.isNull(team)) {
                return Stream.of(ToWinToNil.firstOrSecond(on));
            } else if ("first".equalsIgnoreCase(team)) {
                return Stream.of(ToWinToNil.first(on));
            } else {
                return Stream.of(ToWinToNil.second(on));
            }
        }

        /**
         * Same group layout and branching as getToWinToNil, with the factories of ToWinFromBehind.
         */
        private Stream<Outcome> getToWinFromBehind(Matcher matcher, Element span) {
            String team = matcher.group(4);
            boolean on = EventDetailsParser.getOn(matcher.group(5));
            if (Objects.isNull(team)) {
                return Stream.of(ToWinFromBehind.firstOrSecond(on));
            } else if ("first".equalsIgnoreCase(team)) {
                return Stream.of(ToWinFromBehind.first(on));
            } else {
                return Stream.of(ToWinFromBehind.second(on));
            }
        }

        /**
         * The three codes are compared in lowercase, matching the alternatives allowed by the
         * pattern.
         */
        private Stream<Outcome> getHalfWithMostGoals(Matcher matcher, Element span) {
            switch (matcher.group(1).toLowerCase()) {
                case "half1st":
                    return Stream.of(HalfWithMostGoals.half1st());
                case "drawequalnumber":
                    return Stream.of(HalfWithMostGoals.drawEqualNumber());
                case "half2nd":
                    return Stream.of(HalfWithMostGoals.half2nd());
                default:
                    return Stream.empty();
            }
        }

        /**
         * Builds in two stages: the team from group 1, then the period from group 2, where null
         * means the whole match via none().
         */
        private Stream<Outcome> getTeamToScore(Matcher matcher, Element span) {
            TeamToScore.Builder1 builder1;
            switch (matcher.group(1).toLowerCase()) {
                case "first_team":
                    builder1 = TeamToScore.firstTeam();
                    break;
                case "second_team":
                    builder1 = TeamToScore.secondTeam();
                    break;
                case "both_teams":
                    builder1 = TeamToScore.bothTeams();
                    break;
                default:
                    return Stream.empty();
            }
            TeamToScore.Builder2 builder2;
            String half = matcher.group(2);
            if (Objects.isNull(half)) {
                builder2 = builder1.none();
            } else if ("1st".equalsIgnoreCase(half)) {
                builder2 = builder1.half1st();
            } else {
                builder2 = builder1.half2nd();
            }
            // Group 3 is the named yesno group, read by its number.
            return Stream.of(builder2.whetherScore(EventDetailsParser.getOn(matcher.group(3))));
        }

        /**
         * The first captured letter picks the first-half result and the second letter the
         * full-time result; any letter other than H or A counts as a draw.
         */
        private Stream<Outcome> getFirstHalfFullTime(Matcher matcher, Element span) {
            String firstTeam = matcher.group(1);
            String secondTeam = matcher.group(2);
            FirstHalfFullTime.Builder1 b1;
            if ("h".equalsIgnoreCase(firstTeam)) {
                b1 = FirstHalfFullTime.home();
            } else if ("a".equalsIgnoreCase(firstTeam)) {
                b1 = FirstHalfFullTime.away();
            } else {
                b1 = FirstHalfFullTime.draw();
            }
            if ("h".equalsIgnoreCase(secondTeam)) {
                return Stream.of(b1.home());
            } else if ("a".equalsIgnoreCase(secondTeam)) {
                return Stream.of(b1.away());
            } else {
                return Stream.of(b1.draw());
            }
        }

        /**
         * The regex admits only odd or even, so any value that is not even is treated as odd.
         */
        private Stream<Outcome> getTotalGoalsParity(Matcher matcher, Element span) {
            if ("even".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(TotalGoalsParity.even());
            } else {
                return Stream.of(TotalGoalsParity.odd());
            }
        }

        /**
         * Converts the raw score text into the football score type that getScoreClass reports.
         */
        @Override
        AbstractScore getScore(String scoreString) {
            return new FootballScore(scoreString);
        }
    }
}
