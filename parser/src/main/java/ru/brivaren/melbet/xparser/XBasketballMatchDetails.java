/*
 * Turns a basketball event page, given as a jsoup Document, into parsed event details: team names,
 * a score string with per-quarter pairs, the match clock and a set of betting outcomes. The public
 * class answers the EventDetailsParser contract and hands each document to a new inner parser,
 * whose instance initializer registers regex patterns with outcome handlers in three tables: whole
 * match, halves and quarters. fillTeamsAndOdds sorts the page's bet blocks by their header text,
 * so quarter blocks go to the quarter table, half blocks to the half table and the rest to the
 * match table. Each handler reads the regex groups and returns a stream of Outcome objects, or an
 * empty stream when a line maps to nothing.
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
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeHalfResult;
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeQuarterResult;
import ru.brivaren.melbet.betcalculator.basketball.NormalTimeResult;
import ru.brivaren.melbet.betcalculator.basketball.OvertimeInMatch;
import ru.brivaren.melbet.betcalculator.basketball.ResultHalf;
import ru.brivaren.melbet.betcalculator.basketball.ResultQuarter;
import ru.brivaren.melbet.betcalculator.basketball.ToWinMatchWithHandicapQuarters;
import ru.brivaren.melbet.betcalculator.basketball.ToWinWithHandicap;
import ru.brivaren.melbet.betcalculator.basketball.TotalPoints;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByQuarterOV;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsByTeamByQuarter;
import ru.brivaren.melbet.betcalculator.basketball.TotalPointsHalves;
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

public class XBasketballMatchDetails implements EventDetailsParser {

    /**
     * Found anywhere in a block header with find(); group 1 holds the part number, so "2 Half"
     * yields 2.
     */
    private static final Pattern HALF_PATTERN = Pattern.compile("(\\d+)\\sHalf");
    /**
     * Same shape as HALF_PATTERN for quarters: "3 Quarter" yields 3 in group 1.
     */
    private static final Pattern QUARTER_PATTERN = Pattern.compile("(\\d+)\\sQuarter");

    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A fresh inner instance per call means the handler registrations and anything the base
        // parser collects start empty for each document; redirectedToUrl is not used.
        return new InnerXBasketballMatchDetails().parse(document);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        // Tells callers which score type the BasketballScore strings built in getScore belong to.
        return BasketballScore.class;
    }

    @Override
    public String getSport() {
        return "basketball";
    }

    private static class InnerXBasketballMatchDetails extends AbstractXbetEventDetailsParser {
        {
            // Exact 1X2 line; the closing $ means a header with trailing text such as a period
            // suffix does not match here.
            fillRegexMethods("^1X2 (FirstTeam|SecondTeam|Draw)$", this::getNormalTimeResult);
            // Mode is optional, the number may have a decimal part, and an optional "- Yes/No"
            // tail and "(3Way)" tag are allowed: "Total Over 160.5" gives mode Over and goals
            // 160.5, while "Total 150 - No" gives no mode and on No.
            fillRegexMethods("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?", this::getTotalPoints);
            // Both groups and the " Or " joiner are optional, so this matches single results
            // ("Draw") as well as double chance ("FirstTeam Or X"); getResult tells them apart by
            // whether group 2 is present.
            fillRegexMethods("^(FirstTeam|SecondTeam|Draw)?(?: Or )?(X|FirstTeam|SecondTeam)?", this::getResult);
            fillRegexMethods("Will There Be Overtime\\? - (?<on>Yes|No)", this::getOvertimeInMatch);
            fillRegexMethods("^Total Even - (Yes|No)", this::getTotalPointsParity);

            fillRegexMethods("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)", this::getToWinMatchWithHandicap);

            fillRegexMethods("^Individual\\s3Way\\sTotal\\s(?<team>FirstTeam|SecondTeam)\\s(?<mode>Over|Under|Exact)\\s(?<goals>.?\\d+(?:\\.\\d+)?)",this::getTotalPointsByTeam);
            // This variant names the team by digit, 1 or 2, and allows only Over or Under;
            // getTotalPointsTeam relies on that.
            fillRegexMethods("Team (?<team>[12]) Total (?<mode>Over|Under) (?<goals>.?\\d+(?:\\.\\d+)?)",this::getTotalPointsTeam);

            // Handlers registered from here take a second argument, the half number, which is
            // passed on to the outcome builders.
            fillRegexMethodsByHalves("^(FirstTeam|SecondTeam|Draw) Or (X|FirstTeam|SecondTeam)", this::getResultHalf);
            fillRegexMethodsByHalves("^Total Even - (Yes|No)", this::getTotalPointsParityByHalves);
            fillRegexMethodsByHalves("^1X2 (FirstTeam|SecondTeam|Draw)$", this::getNormalTimeHalfResult);

            fillRegexMethodsByHalves("^Individual Total (?<team>FirstTeam|SecondTeam) (?<parity>Even|Odd)", this::getTotalPointsParityByTeamByHalves);
            fillRegexMethodsByHalves("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?", this::getTotalPointsHalves);
            fillRegexMethodsByHalves("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)", this::getToWinWithHandicap);

            // Quarter handlers likewise receive the quarter number and pass it to quarter(q) on
            // each builder.
            fillRegexMethodsByQuarter("^(FirstTeam|SecondTeam|Draw) Or (X|FirstTeam|SecondTeam)", this::getResultQuarter);
            fillRegexMethodsByQuarter("^1X2 (FirstTeam|SecondTeam|Draw)$", this::getNormalTimeQuarterResult);
            fillRegexMethodsByQuarter("^Total Even - (Yes|No)", this::getTotalPointsByQuarterOV);

            fillRegexMethodsByQuarter("^Individual Total (?<team>FirstTeam|SecondTeam) (?<parity>Even|Odd)", this::getTotalPointsParityByTeamByQuarter);
            fillRegexMethodsByQuarter("^Individual\\s3Way\\sTotal\\s(?<team>FirstTeam|SecondTeam)\\s(?<mode>Over|Under|Exact)\\s(?<goals>.?\\d+(?:\\.\\d+)?)", this::getTotalPointsByTeamByQuarter);
            fillRegexMethodsByQuarter("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?", this::getTotalPointsByQuarters);
            fillRegexMethodsByQuarter("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)", this::getToWinMatchWithHandicapQuarters);
        }

        private String getQuarter(Document document, String quarter) {
            // Collects the text of every element whose title attribute equals the given value,
            // drops the first one and joins the rest with colons: texts "Q1", "25", "20" give
            // "25:20".
            String quarterScore = document.getElementsByAttributeValue("title", quarter).stream().skip(1)
                    .map(Element::text)
                    .collect(Collectors.joining(":"));
            // An empty join means there was at most one matching element, reported as null rather
            // than an empty string.
            return quarterScore.isEmpty() ? null : quarterScore;
        }

        private boolean isQuarterBlock(Element e) {
            // Elements.text() joins the text of all betTypeName descendants, so the pattern is
            // searched across every header in the block.
            String betTypeName = e.getElementsByClass("betTypeName").text().trim();
            return QUARTER_PATTERN.matcher(betTypeName).find();
        }

        private boolean isHalfBlock(Element e) {
            String betTypeName = e.getElementsByClass("betTypeName").text().trim();
            return HALF_PATTERN.matcher(betTypeName).find();
        }

        private void fillOddsByQuarter(Element span) {
            // Hands the block to the shared base routine together with the pattern that identifies
            // it and the table of quarter handlers.
            fillOddsByPart(span, QUARTER_PATTERN, regexMethodsByQuarter);
        }

        private void fillOddsByHalf(Element span) {
            // Same as fillOddsByQuarter but with the half pattern and the half handler table.
            fillOddsByPart(span, HALF_PATTERN, regexMethodsByHalves);
        }

        private Stream<Outcome> getNormalTimeResult(Matcher matcher) {
            // Case is dropped before the switch; the registered pattern only lets the three named
            // values through, so the default branch returns an empty stream.
            final String result = matcher.group(1).toLowerCase();
            switch (result) {
                case "firstteam":
                    return Stream.of(NormalTimeResult.home());
                case "secondteam":
                    return Stream.of(NormalTimeResult.away());
                case "draw":
                    return Stream.of(NormalTimeResult.draw());
                default:
                    return Stream.empty();
            }
        }

        private Stream<Outcome> getNormalTimeQuarterResult(Matcher matcher, int q) {
            final String result = matcher.group(1).toLowerCase();
            switch (result) {
                case "firstteam":
                    return Stream.of(NormalTimeQuarterResult.quarter(q).home());
                case "secondteam":
                    return Stream.of(NormalTimeQuarterResult.quarter(q).away());
                case "draw":
                    return Stream.of(NormalTimeQuarterResult.quarter(q).draw());
                default:
                    return Stream.empty();
            }
        }

        private Stream<Outcome> getNormalTimeHalfResult(Matcher matcher, int h) {
            final String result = matcher.group(1).toLowerCase();
            // Half 1 selects the first-half builder; any other number selects the second half.
            NormalTimeHalfResult.Builder1 halfBuilder = h == 1 ? NormalTimeHalfResult.first() : NormalTimeHalfResult.second();
            switch (result) {
                case "firstteam":
                    return Stream.of(halfBuilder.home());
                case "secondteam":
                    return Stream.of(halfBuilder.away());
                case "draw":
                    return Stream.of(halfBuilder.draw());
                default:
                    return Stream.empty();
            }
        }

        private Stream<Outcome> getResult(Matcher matcher) {
            final String first = matcher.group(1);
            final String second = matcher.group(2);
            // Group 2 present means a double-chance line. "FirstTeam Or X" gives hd, "SecondTeam
            // Or X" gives ad, and any other pair, such as "FirstTeam Or SecondTeam", falls through
            // to ha.
            if (Objects.nonNull(second)) {
                if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                    return Stream.of(NormalTimeResult.hd());
                }

                if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                    return Stream.of(NormalTimeResult.ad());
                }

                return Stream.of(NormalTimeResult.ha());
            }
            // Without group 2 this is a single result; anything other than FirstTeam or
            // SecondTeam, including an absent group 1, yields draw.
            if ("FirstTeam".equalsIgnoreCase(first)) {
                return Stream.of(NormalTimeResult.home());
            } else if ("SecondTeam".equalsIgnoreCase(first)) {
                return Stream.of(NormalTimeResult.away());
            } else {
                return Stream.of(NormalTimeResult.draw());
            }
        }


        private Stream<Outcome> getOvertimeInMatch(Matcher matcher) {
            // The Yes/No answer, converted by EventDetailsParser.getOn, decides whether the
            // outcome is overtime or no overtime.
            final boolean on = EventDetailsParser.getOn(matcher.group("on"));

            return Stream.of(OvertimeInMatch.on(on));
        }

        private Stream<Outcome> getTotalPointsParity(Matcher matcher) {
            // A Yes answer to "Total Even" means an even total; No means odd.
            if (EventDetailsParser.getOn(matcher.group(1))) {
                return Stream.of(TotalPointsParity.even());
            } else {
                return Stream.of(TotalPointsParity.odd());
            }
        }

        private Stream<Outcome> getTotalPointsParityByHalves(Matcher matcher, int h) {
            // Half 1 selects the first-half builder and any other value the second; the Yes/No
            // answer then picks even or odd.
            TotalPointsParityByHalves.Builder1 halfBuilder = h == 1 ? TotalPointsParityByHalves.first() : TotalPointsParityByHalves.second();
            if (EventDetailsParser.getOn(matcher.group(1))) {
                return Stream.of(halfBuilder.even());
            } else {
                return Stream.of(halfBuilder.odd());
            }
        }

        /**
         * Quarter parity lines use the TotalPointsByQuarterOV builder for the given quarter.
         */
        private Stream<Outcome> getTotalPointsByQuarterOV(Matcher matcher, int q) {
            if (EventDetailsParser.getOn(matcher.group(1))) {
                return Stream.of(TotalPointsByQuarterOV.quarter(q).even());
            } else {
                return Stream.of(TotalPointsByQuarterOV.quarter(q).odd());
            }
        }

        private Stream<Outcome> getTotalPoints(Matcher matcher) {
            String mode = matcher.group("mode");
            // The line value goes through EventDetailsParser.roundToHalf before use.
            final double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            // A "- No" tail produces no outcome at all; only lines without the tail or with "-
            // Yes" become bets.
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            // A missing mode, or "Exactly", ends in the final branch: "Total Exactly 150" gives
            // exact(150).
            if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(TotalPoints.over(goals));
            } else if ("under".equalsIgnoreCase(mode)) {
                return Stream.of(TotalPoints.under(goals));
            } else {
                return Stream.of(TotalPoints.exact(goals));
            }
        }

        private Stream<Outcome> getTotalPointsHalves (Matcher matcher, int h) {
            String mode = matcher.group("mode");
            final double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
            // Same rules as getTotalPoints, with half 1 choosing the first-half builder and any
            // other value the second.
            TotalPointsHalves.Builder1 halfBuilder = h == 1 ? TotalPointsHalves.first() : TotalPointsHalves.second();
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(halfBuilder.over(goals));
            } else if ("under".equalsIgnoreCase(mode)) {
                return Stream.of(halfBuilder.under(goals));
            } else {
                return Stream.of(halfBuilder.exact(goals));
            }
        }

        private Stream<Outcome> getTotalPointsByQuarters (Matcher matcher, int q) {
            String mode = matcher.group("mode");
            // Same rules as getTotalPoints, applied to the given quarter.
            final double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));

            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(TotalPointsByQuarter.quarter(q).over(goals));
            } else if ("under".equalsIgnoreCase(mode)) {
                return Stream.of(TotalPointsByQuarter.quarter(q).under(goals));
            } else {
                return Stream.of(TotalPointsByQuarter.quarter(q).exact(goals));
            }
        }

        private Stream<Outcome> getResultHalf(Matcher matcher, int h) {
            final String first = matcher.group(1);
            final String second = matcher.group(2);

            ResultHalf.Builder1 halfBuilder = h == 1 ? ResultHalf.first() : ResultHalf.second();

            // Unlike getResult there is no single-result branch: only the two "Or X" pairs are
            // singled out and every other pair gives ha.
            if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(halfBuilder.hd());
            }

            if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(halfBuilder.ad());
            }

            return Stream.of(halfBuilder.ha());
        }

        private Stream<Outcome> getResultQuarter(Matcher matcher, int q) {
            final String first = matcher.group(1);
            final String second = matcher.group(2);

            // Same mapping as getResultHalf, built for the given quarter.
            if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(ResultQuarter.quarter(q).hd());
            }

            if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
                return Stream.of(ResultQuarter.quarter(q).ad());
            }

            return Stream.of(ResultQuarter.quarter(q).ha());
        }

        private Stream<Outcome>  getTotalPointsParityByTeamByQuarter(Matcher matcher, int q) {
            final String team = matcher.group("team");
            final String parity = matcher.group("parity");
            TotalPointsParityByTeamByQuarter.Builder2 teamBuilder;
            // Any team value other than FirstTeam maps to team 2; the parity word then picks even,
            // and anything else odd.
            if ("FirstTeam".equalsIgnoreCase(team)) {
                teamBuilder = TotalPointsParityByTeamByQuarter.quarter(q).team(1);
            } else {
                teamBuilder = TotalPointsParityByTeamByQuarter.quarter(q).team(2);
            }

            if ("even".equalsIgnoreCase(parity)) {
                return Stream.of(teamBuilder.even());
            } else {
                return Stream.of(teamBuilder.odd());
            }
        }

        private Stream<Outcome>  getTotalPointsParityByTeamByHalves(Matcher matcher, int h) {
            final String team = matcher.group("team");
            final String parity = matcher.group("parity");

            // Half 1 selects the first-half builder and any other value the second, before the
            // team and parity are applied.
            TotalPointsParityByTeamByHalves.Builder1 halfBuilder = h == 1 ? TotalPointsParityByTeamByHalves.first() : TotalPointsParityByTeamByHalves.second();
            TotalPointsParityByTeamByHalves.Builder2 teamBuilder;
            if ("FirstTeam".equalsIgnoreCase(team)) {
                teamBuilder = halfBuilder.team(1);
            } else {
                teamBuilder = halfBuilder.team(2);
            }

            if ("even".equalsIgnoreCase(parity)) {
                return Stream.of(teamBuilder.even());
            } else {
                return Stream.of(teamBuilder.odd());
            }
        }

        private Stream<Outcome> getTotalPointsTeam(Matcher matcher) {

            // Team "1" picks the first-team builder, anything else the second.
            TotalPointsTeam.Builder1 teamBuilder = "1".equalsIgnoreCase(matcher.group("team"))
                    ? TotalPointsTeam.first() : TotalPointsTeam.second();
            // The value is used as written, without the roundToHalf step used for match totals.
            final double goals = Double.parseDouble(matcher.group("goals"));

            // Any mode other than Under is treated as Over.
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(teamBuilder.under(goals));
            } else {
                return Stream.of(teamBuilder.over(goals));
            }
        }

        private Stream<Outcome> getTotalPointsByTeam(Matcher matcher) {
            TotalPointsTeam.Builder1 teamBuilder;
            // FirstTeam picks the first-team builder, otherwise the second; Under, Over and Exact
            // then map to under, over and exact.
            if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
                teamBuilder = TotalPointsTeam.first();
            } else {
                teamBuilder = TotalPointsTeam.second();
            }
            final double goals = Double.parseDouble(matcher.group("goals"));
            final String mode = matcher.group("mode");

            if ("under".equalsIgnoreCase(mode)) {
                return Stream.of(teamBuilder.under(goals));
            } else if ("over".equalsIgnoreCase(mode)) {
                return Stream.of(teamBuilder.over(goals));
            } else {
                return Stream.of(teamBuilder.exact(goals));
            }
        }

        private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher) {
            // A signed value is kept: "Handicap FirstTeam (-4.5)" gives home(-4.5) for the whole
            // match.
            final double goals = Double.parseDouble(matcher.group("goals"));
            if ("FirstTeam".equalsIgnoreCase(matcher.group("team")))
                return Stream.of(ToWinWithHandicap.match().home(goals));
            else
                return Stream.of(ToWinWithHandicap.match().away(goals));
        }

        private Stream<Outcome> getToWinWithHandicap(Matcher matcher, int h) {
            final double goals = Double.parseDouble(matcher.group("goals"));
            // Half 1 maps to the first-half handicap builder, any other value to the second half.
            ToWinWithHandicap.Builder1 partBuilder = h == 1 ? ToWinWithHandicap.firstHalf() : ToWinWithHandicap.secondHalf();

            if ("FirstTeam".equalsIgnoreCase(matcher.group("team")))
                return Stream.of(partBuilder.home(goals));
            else
                return Stream.of(partBuilder.away(goals));
        }

        private Stream<Outcome> getToWinMatchWithHandicapQuarters(Matcher matcher, int q) {
            // Same team and value handling as getToWinMatchWithHandicap, scoped to the given
            // quarter.
            final double goals = Double.parseDouble(matcher.group("goals"));

            if ("FirstTeam".equalsIgnoreCase(matcher.group("team")))
                return Stream.of(ToWinMatchWithHandicapQuarters.quarter(q).home(goals));
            else
                return Stream.of(ToWinMatchWithHandicapQuarters.quarter(q).away(goals));
        }

        private Stream<Outcome> getTotalPointsByTeamByQuarter(Matcher matcher, int q) {
            // FirstTeam becomes team 1 and anything else team 2; the mode then chooses under, over
            // or exact.
            final int team = "FirstTeam".equalsIgnoreCase(matcher.group("team")) ? 1 : 2;
            final double goals = Double.parseDouble(matcher.group("goals"));

            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalPointsByTeamByQuarter.quarter(q).team(team).under(goals));
            } else if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalPointsByTeamByQuarter.quarter(q).team(team).over(goals));
            } else {
                return Stream.of(TotalPointsByTeamByQuarter.quarter(q).team(team).exact(goals));
            }
        }


        @Override
        AbstractScore getScore(Document document) {
            // The timer element is used as a sign that a score board is shown; without it the
            // score is "0:0".
            final Elements timerElem = document.getElementsByClass("c-tablo__text");
            if (timerElem.isEmpty()) {
                return new BasketballScore("0:0");
            }

            // the first two counters are the match totals, the rest are home/away pairs per quarter
            List<String> quarterElems = document.getElementsByClass("c-tablo-count__num").stream().skip(2).map(Element::text).collect(Collectors.toList());
            List<String> quarters= new ArrayList<>();
            // The index is also advanced inside the body, so each pass consumes one home/away
            // pair: counters 80, 75, 20, 18, 22, 19 leave 20, 18, 22, 19 after the skip and give
            // "20:18, 22:19".
            for(int i = 0; i< quarterElems.size(); i++) {
                String str = quarterElems.get(i++) + ":" + quarterElems.get(i);
                quarters.add(str);
            }
            String quartersStr = String.join(", ", quarters);

            // The first two counters form the match score, so the example above becomes "80:75
            // (20:18, 22:19)".
            String scoreStr = document.getElementsByClass("c-tablo-count__num").stream().limit(2).map(Element::text).collect(Collectors.joining(":"));
            return new BasketballScore(String.format("%s (%s)", scoreStr, quartersStr));
        }

        @Override
        void fillTeamsAndOdds(Document document) {
            // The first two team elements are taken as home and away; Elements.get throws
            // IndexOutOfBoundsException if fewer than two are present.
            Elements teamNames = document.getElementsByClass("c-tablo__team");
            setHomeAwayTeam(teamNames.get(0).text(), teamNames.get(1).text());
            // The first two two-column groups are read with the match-level handlers.
            document.getElementsByClass("bet_group_col cols2").stream().limit(2).forEach(this::fillOdds);
            // Sub-game blocks whose header mentions a quarter or a half go to the matching period
            // table, so their lines are read with the part number.
            document.getElementsByClass("sub-game").stream().filter(this::isQuarterBlock).forEach(this::fillOddsByQuarter);
            document.getElementsByClass("sub-game").stream().filter(this::isHalfBlock).forEach(this::fillOddsByHalf);
            // Period blocks are left out here so that their lines are not also read as whole-match
            // markets.
            document.getElementsByClass("bet_group")
                    .stream()
                    .filter(e -> !isQuarterBlock(e) && !isHalfBlock(e))
                    .forEach(this::fillOdds);
        }

        @Override
        MatchDuration getDuration(Document document) {
            final Elements timerElem = document.getElementsByClass("c-tablo__text");
            if (!timerElem.isEmpty()) {
                // The last timer element's text is taken as the match time; with no timer the
                // duration is empty.
                return MatchDuration.time(timerElem.get(timerElem.size() - 1).text());
            }

            return MatchDuration.emptyDuration();
        }

        @Override
        String getMatchStart(Document document) {
            // The page gives no start time here, so null is returned.
            return null;
        }
    }
}
