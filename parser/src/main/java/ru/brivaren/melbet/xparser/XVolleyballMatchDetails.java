/*
 * Turns a jsoup-parsed volleyball match page into parsed event details: the teams, betting
 * outcomes and a score. Each parse call is handed to a new inner parser built on
 * AbstractXbetEventDetailsParser. The inner parser's constructor pairs regex patterns with handler
 * methods. Match-wide patterns go through fillRegexMethods, and per-set patterns go through
 * fillRegexMethodsBySets, whose handlers also receive the set number. Each handler turns one regex
 * match into zero or one Outcome, while getScore and fillTeamsAndOdds read the scoreboard, team
 * names and odds blocks from the page.
 */
package ru.brivaren.melbet.xparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.VolleyballScore;
import ru.brivaren.melbet.betcalculator.volleyball.HandicapBettingSets;
import ru.brivaren.melbet.betcalculator.volleyball.SetBetting;
import ru.brivaren.melbet.betcalculator.volleyball.SetHandicapPoints;
import ru.brivaren.melbet.betcalculator.volleyball.SetTotalPoints;
import ru.brivaren.melbet.betcalculator.volleyball.SetTotalPointsParity;
import ru.brivaren.melbet.betcalculator.volleyball.ToWinMatch;
import ru.brivaren.melbet.betcalculator.volleyball.ToWinSet;
import ru.brivaren.melbet.betcalculator.volleyball.TotalPoints;
import ru.brivaren.melbet.betcalculator.volleyball.TotalPointsParity;
import ru.brivaren.melbet.betcalculator.volleyball.TotalSets;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

public class XVolleyballMatchDetails implements EventDetailsParser {
    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A new inner instance is built per call, so nothing it accumulates carries over from one
        // call to the next; redirectedToUrl is ignored.
        return new InnerXVolleyballMatchDetails().parse(document);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return VolleyballScore.class;
    }

    @Override
    public String getSport() {
        return "volleyball";
    }

    private static class InnerXVolleyballMatchDetails extends AbstractXbetEventDetailsParser {
        private InnerXVolleyballMatchDetails() {
            // Group 1 holds a single result and group 2 the second half of a double chance such as
            // "FirstTeam Or X"; getToWinMatch turns only the single-result form into an outcome.
            fillRegexMethods("^(FirstTeam|SecondTeam|Draw)?(?: Or )?(X|FirstTeam|SecondTeam)?", this::getToWinMatch);
            fillRegexMethods("^Correct\\s+Score\\s+(\\d+)-(\\d+)", this::getSetBetting);
            fillRegexMethods("Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.*\\d+(?:\\.\\d+)?)\\).*", this::getHandicapBettingSets);
            // With no mode word the total is treated as exact. A trailing "- No" makes
            // getTotalPoints drop the outcome: "Total Over 180.5" gives over(180.5), while "Total
            // Over 180.5- No" gives nothing.
            fillRegexMethods("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getTotalPoints);
            fillRegexMethods("^Total Even - (Yes|No)", this::getTotalPointsParity);
            fillRegexMethods("Total Sets (?<mode>Over|Under) (?<goals>.*\\d+(?:\\.\\d+)?)", this::getTotalSets);
            //по сетам
            fillRegexMethodsBySets("^1X2 (FirstTeam|SecondTeam|Draw)$", this::getToWinSet);
            fillRegexMethodsBySets("^Total Even - (Yes|No)", this::getSetTotalPointsParity);
            fillRegexMethodsBySets("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getSetTotalPoints);
            // Unlike the match-level handicap, at most one character may precede the digits, which
            // leaves room for just a sign.
            fillRegexMethodsBySets("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)",
                    this::getSetHandicapPoints);
        }

        private Stream<Outcome> getToWinMatch(Matcher matcher) {
            // If group 2 is set, this is a double chance or a lone "X", and neither has an outcome
            // here. A lone "Draw" also falls through to empty.
            if (matcher.group(2) != null) {
                return Stream.empty();
            }
            if ("FirstTeam".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(ToWinMatch.home());
            }
            if ("SecondTeam".equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(ToWinMatch.away());
            }
            return Stream.empty();
        }

        private Stream<Outcome> getSetBetting(Matcher matcher) {
            // Both groups hold only digits, so no sign reaches parseInt. "Correct Score 3-1" gives
            // home 3 and away 1, while digits beyond int range would throw NumberFormatException.
            int home = Integer.parseInt(matcher.group(1));
            int away = Integer.parseInt(matcher.group(2));
            return Stream.of(SetBetting.goalsHome(home).goalsAway(away));
        }

        private Stream<Outcome> getHandicapBettingSets(Matcher matcher) {
            double goals = Double.parseDouble(matcher.group("goals"));
            // The regex allows only FirstTeam or SecondTeam, so anything that is not FirstTeam is
            // the away side.
            if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
                return Stream.of(HandicapBettingSets.home(goals));
            }
            return Stream.of(HandicapBettingSets.away(goals));
        }

        private Stream<Outcome> getTotalPoints(Matcher m) {
            // The value is parsed before the "No" check, so a rejected line still has to carry a
            // valid number.
            double goals = Double.parseDouble(m.group("goals"));
            if ("no".equalsIgnoreCase(m.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(m.group("mode"))) {
                return Stream.of(TotalPoints.under(goals));
            }
            if ("over".equalsIgnoreCase(m.group("mode"))) {
                return Stream.of(TotalPoints.over(goals));
            }
            // Reached when the mode is "Exactly" or missing.
            return Stream.of(TotalPoints.exact(goals));
        }

        private Stream<Outcome> getTotalPointsParity(Matcher m) {
            // The pattern allows only Yes or No, so No becomes odd.
            if ("yes".equalsIgnoreCase(m.group(1))) {
                return Stream.of(TotalPointsParity.even());
            }
            return Stream.of(TotalPointsParity.odd());
        }

        private Stream<Outcome> getTotalSets(Matcher matcher) {
            double goals = Double.parseDouble(matcher.group("goals"));
            // Anything other than Under is Over, which is all the pattern admits.
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalSets.under(goals));
            }
            return Stream.of(TotalSets.over(goals));
        }

        //по сетам
        private Stream<Outcome> getToWinSet(Matcher m, int s) {
            // s is the set number supplied through the by-sets registration and is passed
            // unchanged to each outcome builder.
            if ("FirstTeam".equalsIgnoreCase(m.group(1))) {
                return Stream.of(ToWinSet.set(s).home());
            }
            if ("SecondTeam".equalsIgnoreCase(m.group(1))) {
                return Stream.of(ToWinSet.set(s).away());
            }
            return Stream.empty();
        }

        private Stream<Outcome> getSetTotalPointsParity(Matcher m, int s) {
            if ("yes".equalsIgnoreCase(m.group(1))) {
                return Stream.of(SetTotalPointsParity.set(s).even());
            }
            return Stream.of(SetTotalPointsParity.set(s).odd());
        }

        private Stream<Outcome> getSetTotalPoints(Matcher m, int s) {
            double goals = Double.parseDouble(m.group("goals"));
            // Same rules as getTotalPoints, but scoped to set s.
            if ("no".equalsIgnoreCase(m.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(m.group("mode"))) {
                return Stream.of(SetTotalPoints.set(s).under(goals));
            }
            if ("over".equalsIgnoreCase(m.group("mode"))) {
                return Stream.of(SetTotalPoints.set(s).over(goals));
            }
            return Stream.of(SetTotalPoints.set(s).exact(goals));
        }

        private Stream<Outcome> getSetHandicapPoints(Matcher m, int s) {
            double goals = Double.parseDouble(m.group("goals"));
            // Same sign handling as the match handicap, but scoped to set s.
            if ("FirstTeam".equalsIgnoreCase(m.group("team"))) {
                return Stream.of(SetHandicapPoints.set(s).home(goals));
            }
            return Stream.of(SetHandicapPoints.set(s).away(goals));
        }

        @Override
        AbstractScore getScore(Document document) {
            Elements playerScore = document.getElementsByClass("c-scoreboard-player-score");
            // A page without a scoreboard gives a 0:0 score instead of failing.
            if (playerScore.isEmpty()) {
                return new VolleyballScore("0:0");
            }
            // Row 0 is skipped, and rows 1 and 2 hold the first and second team. Cells from index
            // 2 onward are paired per set: cells 25,23 and 20,25 give "25:20, 23:25". A table with
            // fewer than three rows throws IndexOutOfBoundsException.
            Elements trs = playerScore.get(0).getElementsByTag("tr");
            Elements firstPlayerTds = trs.get(1).getElementsByTag("td");
            Elements secondPlayerTds = trs.get(2).getElementsByTag("td");
            List<String> sets = new ArrayList<>();
            for (int i = 2; i < firstPlayerTds.size(); i++) {
                String set = firstPlayerTds.get(i).text() + ":" + secondPlayerTds.get(i).text();
                sets.add(set);
            }
            String scores = String.join(", ", sets);

            // Only the first two ball elements are joined, so "2" and "1" give "2:1" and the
            // result is "2:1 (25:20, 23:25)".
            String mainScore = document.getElementsByClass("c-scoreboard-score__ball")
                    .stream()
                    .limit(2)
                    .map(Element::text)
                    .collect(Collectors.joining(":"));
            return new VolleyballScore(String.format("%s (%s)", mainScore, scores));
        }

        @Override
        void fillTeamsAndOdds(Document document) {
            // The first team element is home and the second is away; fewer than two throws
            // IndexOutOfBoundsException.
            Elements teams = document.getElementsByClass("c-tablo__team");
            setHomeAwayTeam(teams.get(0).text(), teams.get(1).text());
            // Match-wide odds come from these column blocks, and set odds only from the sub-game
            // blocks that isSetBlock accepts.
            document.getElementsByClass("bet_group_col cols2")
                    .forEach(this::fillOdds);
            document.getElementsByClass("sub-game")
                    .stream()
                    .filter(this::isSetBlock)
                    .forEach(this::fillOddsBySet);
        }

        @Override
        MatchDuration getDuration(Document document) {
            // No duration is read from the page; an empty duration is always returned.
            return MatchDuration.emptyDuration();
        }

        @Override
        String getMatchStart(Document document) {
            // No start time is extracted, so callers get null.
            return null;
        }
    }
}
