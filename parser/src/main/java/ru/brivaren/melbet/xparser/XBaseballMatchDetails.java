/*
 * Baseball page parser. Each parse call builds a fresh inner parser, so odds and team names never
 * carry over between documents, and only the Document argument is used. The inner constructor
 * registers regex functions that map normalised bet texts to baseball outcomes in three groups:
 * whole-match bets, per-inning bets whose inning number comes from the sub-game header, and
 * first-five-innings 1X2 bets. fillTeamsAndOdds reads the team names first, then feeds the first
 * two main bet columns and the matching sub-game blocks to the shared fill methods. getScore
 * builds a string holding the total followed by the per-inning scores.
 */
package ru.brivaren.melbet.xparser;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.baseball.ExtraInnings;
import ru.brivaren.melbet.betcalculator.baseball.First5InningsResult;
import ru.brivaren.melbet.betcalculator.baseball.Innings1To9Result;
import ru.brivaren.melbet.betcalculator.baseball.Innings1To9TotalRuns;
import ru.brivaren.melbet.betcalculator.baseball.MatchResult;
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
 * Класс для парсинга страниц событий.
 */
public class XBaseballMatchDetails implements EventDetailsParser {
    /**
     * Anchored at the start and case-sensitive, so 3 Inning gives inning 3. The text 1-5 Inning
     * does not match, because a dash follows the first digit; this keeps first-five blocks out of
     * the per-inning path.
     */
    private static final Pattern INNING_PATTERN = Pattern.compile("^(\\d+)\\sInning");

    /**
     * Unanchored, so the header only has to contain 1-5 Inning somewhere.
     */
    private static final Pattern FIRST_FIVE_INNINGS_PATTERN = Pattern.compile("1-5\\sInning");

    @Override
    public ParsedEventDetails parse(Document document, String redirectedToUrl) {
        // A new instance per call, because odds and team names are instance state that would
        // otherwise accumulate across documents.
        return new InnerXBaseballMatchDetails().parse(document);
    }

    @Override
    public Class<? extends AbstractScore> getScoreClass() {
        return BaseballScore.class;
    }

    @Override
    public String getSport() {
        return "baseball";
    }

    private static class InnerXBaseballMatchDetails extends AbstractXbetEventDetailsParser {

        private InnerXBaseballMatchDetails() {
            // The same regexes go into both the whole-match map and the per-inning map; which map
            // applies depends only on the block being parsed.
            fillRegexMethods(MATCH_RESULT_PATTERN,
                    this::getMatchResult);
            fillRegexMethods(TO_WIN_MATCH_WITH_HANDICAP_PATTERN,
                    this::getToWinMatchWithHandicap);
            // Compiled case-insensitively and used with matches(), so the bet text must be exactly
            // this phrase followed by Yes or No.
            fillRegexMethods("Extra Inning - (?<on>Yes|No)",
                    this::getExtraInnings);
            fillRegexMethods(TOTAL_GOALS_PATTERN,
                    this::getTotalRuns);
            fillRegexMethods(TOTAL_GOALS_PARITY_PATTERN,
                    this::getTotalRunsParity);
            fillRegexMethodsByInnings(TOTAL_GOALS_PATTERN,
                    this::getInnings1To9TotalRuns);
            fillRegexMethodsByInnings(MATCH_RESULT_PATTERN,
                    this::getInnings1To9Result);
            fillRegexMethodsByInnings(TO_WIN_MATCH_WITH_HANDICAP_PATTERN,
                    this::getToWinInnings1To9WithHandicap);
            fillRegexMethodsByFirstFiveInnings(this::getFirst5InningsResult);
        }

        /**
         * Selects the sub-game blocks that get per-inning parsing, using the same pattern from
         * which fillOddsByPart later reads the inning number.
         */
        private boolean isInningBlock(Element e) {
            String betTypeName = e.getElementsByClass("betTypeName").text().trim();
            return INNING_PATTERN.matcher(betTypeName).find();
        }

        private boolean isFirstFiveInningsBlock(Element e) {
            String betTypeName = e.getElementsByClass("betTypeName").text().trim();
            return FIRST_FIVE_INNINGS_PATTERN.matcher(betTypeName).find();
        }

        private void fillOddsByInning(Element span) {
            fillOddsByPart(span, INNING_PATTERN, regexMethodsByInning);
        }

        /**
         * The same loop as fillOdds, but run against the first-five map, which holds only the 1X2
         * pattern; the outcomes carry no inning number.
         */
        private void fillOddsByFirstInnings(Element span) {
            Elements betTypes = span.getElementsByClass("bet_type");
            for (Element betType : betTypes) {
                String parseString = getParseString(betType);
                for (Map.Entry<Pattern, Function<Matcher, Stream<Outcome>>> entry :
                        regexMethodsByFirstFiveInnings.entrySet()) {
                    Matcher matcher = entry.getKey().matcher(parseString);
                    if (matcher.matches()) {
                        entry.getValue().apply(matcher).forEach(o -> odds.put(o, getPrice(betType)));
                    }
                }
            }
        }

        private String getInnings(Document document, String inning) {
            // Collects the elements whose title is the header text plus INNING, drops the first
            // one and joins the rest with a colon. For example, header 3 with three matches whose
            // texts are 3, 1 and 0 gives 1:0.
            return document.getElementsByAttributeValue("title", inning + " INNING")
                    .stream().skip(1).map(Element::text).collect(Collectors.joining(":"));
        }

        private Stream<Outcome> getMatchResult(Matcher matcher) {
            // Group 1 is FirstTeam, SecondTeam or Draw. equalsIgnoreCase is needed because the
            // pattern is case-insensitive, and anything that is not a team falls through to draw.
            if (FIRST_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(MatchResult.home());
            }
            if (SECOND_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(MatchResult.away());
            }
            return Stream.of(MatchResult.draw());
        }

        private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher) {
            // The sign is part of goals, so (-1.5) gives -1.5 and (+1.5) gives 1.5.
            double goals = Double.parseDouble(matcher.group("goals"));

            if (FIRST_TEAM.equalsIgnoreCase(matcher.group("team"))) {
                return Stream.of(ToWinMatchWithHandicap.home(goals));
            }
            return Stream.of(ToWinMatchWithHandicap.away(goals));
        }

        private Stream<Outcome> getExtraInnings(Matcher matcher) {
            // EventDetailsParser.getOn turns the Yes/No word into the flag.
            return Stream.of(ExtraInnings.on(EventDetailsParser.getOn(matcher.group("on"))));
        }

        private Stream<Outcome> getTotalRuns(Matcher matcher) {
            double goals = Double.parseDouble(matcher.group("goals"));
            // A No suffix yields no outcome, so that line stores no price; goals is still parsed
            // first.
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalRuns.under(goals));
            }
            if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(TotalRuns.over(goals));
            }
            // No mode means an exact total; for example, Total 7 gives exact 7.
            return Stream.of(TotalRuns.exact(goals));
        }

        private Stream<Outcome> getTotalRunsParity(Matcher matcher) {
            // A true result from getOn gives even and false gives odd; the pattern lets only Yes
            // or No through.
            if (EventDetailsParser.getOn(matcher.group(1))) {
                return Stream.of(TotalRunsParity.even());
            } else {
                return Stream.of(TotalRunsParity.odd());
            }
        }

        /**
         * inning comes from the sub-game header via fillOddsByPart, and the branching otherwise
         * follows getTotalRuns. For example, Total Under 2.5 in a 3 Inning block gives inning 3,
         * under 2.5.
         */
        private Stream<Outcome> getInnings1To9TotalRuns(Matcher matcher, int inning) {
            double goals = Double.parseDouble(matcher.group("goals"));
            if ("no".equalsIgnoreCase(matcher.group("on"))) {
                return Stream.empty();
            }
            if ("under".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(Innings1To9TotalRuns.inning(inning).under(goals));
            }
            if ("over".equalsIgnoreCase(matcher.group("mode"))) {
                return Stream.of(Innings1To9TotalRuns.inning(inning).over(goals));
            }
            return Stream.of(Innings1To9TotalRuns.inning(inning).exact(goals));
        }

        /**
         * Same team-or-draw choice as getMatchResult, scoped to the inning.
         */
        private Stream<Outcome> getInnings1To9Result(Matcher matcher, int inning) {
            if (FIRST_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(Innings1To9Result.home(inning));
            }
            if (SECOND_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(Innings1To9Result.away(inning));
            }
            return Stream.of(Innings1To9Result.draw(inning));
        }

        /**
         * Same sign rule as the match handicap, scoped to the inning.
         */
        private Stream<Outcome> getToWinInnings1To9WithHandicap(Matcher matcher, int inning) {
            double goals = Double.parseDouble(matcher.group("goals"));

            if (FIRST_TEAM.equalsIgnoreCase(matcher.group("team"))) {
                return Stream.of(ToWinInnings1To9WithHandicap.inning(inning).home(goals));
            }
            return Stream.of(ToWinInnings1To9WithHandicap.inning(inning).away(goals));
        }

        /**
         * Same team-or-draw choice as getMatchResult, applied to lines from the first-five block.
         */
        private Stream<Outcome> getFirst5InningsResult(Matcher matcher) {
            if (FIRST_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(First5InningsResult.home());
            }
            if (SECOND_TEAM.equalsIgnoreCase(matcher.group(1))) {
                return Stream.of(First5InningsResult.away());
            }
            return Stream.of(First5InningsResult.draw());
        }

        @Override
        AbstractScore getScore(Document document) {
            // Without a totals element the score falls back to 0:0.
            Elements totalPointsElem = document.getElementsByClass("scoreboard__points scoreboard__points_total");
            if (totalPointsElem.isEmpty()) {
                return new BaseballScore("0:0");
            }
            // Drops the first totals element and joins the rest, so a first element followed by 5
            // and 3 gives 5:3.
            String totalPoints = totalPointsElem.stream()
                    .skip(1).map(Element::text)
                    .collect(Collectors.joining(":"));
            // get(0) throws IndexOutOfBoundsException when the head row is absent.
            Elements pointsHeader = document.getElementsByClass("scoreboard__row scoreboard__row_head").get(0)
                    .getElementsByClass("scoreboard__points");
            // skip(1) followed by limit(size - 1) keeps every header cell after the first, and
            // each header text, such as 1, is looked up through getInnings. For example, totals
            // 5:3 with inning scores 1:0 and 0:2 give 5:3 (1:0, 0:2).
            List<String> innings = pointsHeader.stream().skip(1).limit(pointsHeader.size() - 1)
                    .map(Element::text)
                    .map(numb -> getInnings(document, numb)).collect(Collectors.toList());
            String inningStr = String.join(", ", innings);
            return new BaseballScore(String.format("%s (%s)", totalPoints, inningStr));
        }

        @Override
        void fillTeamsAndOdds(Document document) {
            // Falls back to elements with class team when the scoreboard names are missing. Fewer
            // than two elements makes get throw IndexOutOfBoundsException.
            Elements teamNames = document.getElementsByClass("scoreboard__team-name");
            if (teamNames.isEmpty()) {
                teamNames = document.getElementsByClass("team");
            }

            // Must happen before any fill call, because getParseString replaces these names in
            // every bet text.
            setHomeAwayTeam(teamNames.get(0).text(), teamNames.get(1).text());

            // Only the first two main columns are parsed as whole-match bets.
            document.getElementsByClass("bet_group_col cols2")
                    .stream().limit(2)
                    .forEach(this::fillOdds);
            // Sub-game blocks are scanned twice, once for per-inning headers and once for the
            // first-five header.
            document.getElementsByClass("sub-game")
                    .stream().filter(this::isInningBlock)
                    .forEach(this::fillOddsByInning);
            document.getElementsByClass("sub-game")
                    .stream().filter(this::isFirstFiveInningsBlock)
                    .forEach(this::fillOddsByFirstInnings);
        }

        @Override
        MatchDuration getDuration(Document document) {
            // No duration is read from the page; an empty duration is returned.
            return MatchDuration.emptyDuration();
        }

        @Override
        String getMatchStart(Document document) {
            // No start time is extracted, so callers get null.
            return null;
        }
    }

}
