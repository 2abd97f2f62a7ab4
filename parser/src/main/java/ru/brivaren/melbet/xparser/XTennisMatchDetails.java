/*
 * Parses a tennis match page into ParsedEventDetails under the sport key tennis. Each parse call
 * builds a fresh inner parser, and its constructor pairs label regexes with outcome handlers.
 * Whole-match handlers cover match result, set handicap, total games and set betting, while the
 * per-set table holds only the set total games handler, which receives the set number.
 * treatParentheses strips parenthesised suffixes from text, the score is built from the scoreboard
 * table, and no duration or start time is read.
 */
package ru.brivaren.melbet.xparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.TennisScore;
import ru.brivaren.melbet.betcalculator.tennis.MatchResult;
import ru.brivaren.melbet.betcalculator.tennis.SetBetting;
import ru.brivaren.melbet.betcalculator.tennis.SetTotalGames;
import ru.brivaren.melbet.betcalculator.tennis.ToWinMatchWithHandicapBySets;
import ru.brivaren.melbet.betcalculator.tennis.TotalGames;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

/**
 * Entry point without fields; all parsing work happens in a fresh inner instance per page.
 */
public class XTennisMatchDetails implements EventDetailsParser {

    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A new inner parser per call keeps any state gathered from one page apart from the next;
        // redirectedToUrl is not used.
        return new InnerXTennisMatchDetails().parse(document);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return TennisScore.class;
    }

    @Override
    public String getSport() {
        return "tennis";
    }

    private static class InnerXTennisMatchDetails extends AbstractXbetEventDetailsParser {

        /**
         * Correct Score labels map to SetBetting, with the two numbers passed as goalsHome and
         * goalsAway, and the per-set table registered through fillRegexMethodsBySets contains only
         * total games.
         */
        private InnerXTennisMatchDetails() {
            fillRegexMethods("^1X2 (FirstTeam|SecondTeam|Draw)$",
                    this::getMatchResult);
            fillRegexMethods("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)",
                    this::getToWinMatchWithHandicapBySets);
            fillRegexMethods("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getTotalGames);
            fillRegexMethods("^Correct\\s+Score\\s+(\\d+)-(\\d+)",
                    this::getSetBetting);
            fillRegexMethodsBySets("^Total\\s*(?<mode>Under|Over|Exactly)?\\s*(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
                    this::getSetTotalGames);
        }

        @Override
        String treatParentheses(String text) {
            // Removes the first whitespace that precedes an opening parenthesis and everything up
            // to the last closing parenthesis, greedily: "Total Over 22.5 (3Way)" becomes "Total
            // Over 22.5", and "A (x) B (y)" becomes just "A".
            return text.replaceAll("\\s\\(.*\\)", "");
        }

        private Stream<Outcome> getMatchResult(Matcher matcher) {
            String result = matcher.group(1).toLowerCase();
            switch (result) {
                case "firstteam":
                    return Stream.of(MatchResult.home());
                case "secondteam":
                    return Stream.of(MatchResult.away());
                case "draw":
                    return Stream.of(MatchResult.draw());
                default:
                    // An unexpected token adds no outcome, though the anchored pattern only admits
                    // the three handled tokens.
                    return Stream.empty();
            }
        }

        private Stream<Outcome> getToWinMatchWithHandicapBySets(Matcher matcher) {
            // The handicap value is used exactly as parsed, sign included, with no rounding step.
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
                return Stream.of(ToWinMatchWithHandicapBySets.home(goals));
            } else {
                return Stream.of(ToWinMatchWithHandicapBySets.away(goals));
            }
        }

        private Stream<Outcome> getTotalGames(Matcher matcher) {
            double goals = Double.parseDouble(matcher.group("goals"));
            // A "- No" answer names no outcome; Exactly, or no mode, yields exact.
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalGames.under(goals));
            } else if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalGames.over(goals));
            } else {
                return Stream.of(TotalGames.exact(goals));
            }
        }

        private Stream<Outcome> getSetBetting(Matcher matcher) {
            return Stream.of(SetBetting.goalsHome(Integer.parseInt(matcher.group(1)))
                    .goalsAway(Integer.parseInt(matcher.group(2))));
        }

        private Stream<Outcome> getSetTotalGames(Matcher matcher, int set) {
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                // The set number comes from the caller, not from the label.
                return Stream.of(SetTotalGames.set(set).under(goals));
            } else if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(SetTotalGames.set(set).over(goals));
            } else {
                return Stream.of(SetTotalGames.set(set).exact(goals));
            }
        }

        @Override
        AbstractScore getScore(Document document) {
            Elements playerScore = document.getElementsByClass("c-scoreboard-player-score");
            // A page without a scoreboard table scores as 0:0.
            if (playerScore.isEmpty()) {
                return new TennisScore("0:0");
            }
            Elements trs = playerScore.get(0).getElementsByTag("tr");
            Elements firstPlayerTds = trs.get(1).getElementsByTag("td");
            Elements secondPlayerTds = trs.get(2).getElementsByTag("td");
            List<String> sets = new ArrayList<>();
            // Rows 1 and 2 hold the two players, and cells from index 2 onward are per-set games
            // paired by column; for example, cells 6,4 and 3,6 give "6:3, 4:6".
            for (int i = 2; i < firstPlayerTds.size(); i++) {
                String set = firstPlayerTds.get(i).text() + ":" + secondPlayerTds.get(i).text();
                sets.add(set);
            }
            String score = String.join(", ", sets);
            String mainScore = document.getElementsByClass("c-scoreboard-score__content")
                    .get(0)
                    .text()
                    .replaceAll("\\s", "");
            // The main scoreboard text has all whitespace removed, and the result always reads
            // "0:0 (sets) (main)".
            return new TennisScore(String.format("0:0 (%s) (%s)", score, mainScore));
        }

        @Override
        void fillTeamsAndOdds(Document document) {
            Elements teams = document.getElementsByClass("c-tablo__team");
            setHomeAwayTeam(teams.get(0).text(), teams.get(1).text());
            // Every two-column group is read as whole-match odds, with no limit on how many.
            document.getElementsByClass("bet_group_col cols2")
                    .forEach(this::fillOdds);
            // Sub-games accepted by the inherited isSetBlock go to the per-set table through
            // fillOddsBySet.
            document.getElementsByClass("sub-game").stream()
                    .filter(this::isSetBlock)
                    .forEach(this::fillOddsBySet);
        }

        @Override
        MatchDuration getDuration(Document document) {
            // No duration is read from tennis pages.
            return MatchDuration.emptyDuration();
        }

        @Override
        String getMatchStart(Document document) {
            // No start time is extracted; this hook always returns null.
            return null;
        }

    }

}
