/*
 * Contract for sport-specific parsers that turn a jsoup Document and its URL into
 * ParsedEventDetails and name their sport and score class. It also holds static helpers that turn
 * the groups of an already matched regex into a single Outcome, and a helper that rounds odds
 * lines to half steps.
 */
package ru.brivaren.melbet.parser;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.betcalculator.football.DrawTotal;
import ru.brivaren.melbet.betcalculator.icehockey.CorrectScore;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.outcomedef.Outcome;

public interface EventDetailsParser {
    String FIRST_TEAM = "FirstTeam";
    String OVER = "over";
    String UNDER = "under";
    String EVEN = "even";
    double HALF = 0.5;
    double QUARTER = 0.25;

    ParsedEventDetails parse(Document document, String url);

    String getSport();

    Class<? extends AbstractScore> getScoreClass();

    /**
     * A fractional part up to 0.5 rounds to the nearest half, e.g. 2.3 gives round(4.6)/2 = 2.5
     * and 2.2 gives 2.0; above 0.5 it subtracts a quarter, e.g. 2.75 gives 2.5.
     */
    static double roundToHalf(double d) {
        double fPart = d - (long) d;
        if (fPart <= HALF) {
            return Math.round(d * 2) / 2.0;
        } else {
            return d - QUARTER;
        }
    }

    /**
     * Reads regex groups 2, 3, 5, 6 and 7. A team other than "first" or "second", including null,
     * picks the draw builder. A mode other than "under", including null, builds an over outcome.
     */
    static Stream<Outcome> getDrawTotalFootball(Matcher matcher) {
        String team = matcher.group(2);
        boolean teamToDraw = Objects.nonNull(matcher.group(3));
        String mode = matcher.group(5);
        boolean zero = Objects.nonNull(matcher.group(6));
        boolean on = getOn(matcher.group(7));
        DrawTotal.Builder1 teamBuilder;
        if ("first".equalsIgnoreCase(team)) {
            teamBuilder = DrawTotal.first();
        } else if ("second".equalsIgnoreCase(team)) {
            teamBuilder = DrawTotal.second();
        } else {
            teamBuilder = DrawTotal.draw();
        }
        if (UNDER.equalsIgnoreCase(mode)) {
            return Stream.of(teamBuilder.teamToDraw(teamToDraw).under().zero(zero).on(on));
        } else {
            return Stream.of(teamBuilder.teamToDraw(teamToDraw).over().zero(zero).on(on));
        }
    }

    /**
     * Groups 1 and 2 must hold integers; parseInt throws on a null group or non-digit text.
     */
    static Stream<Outcome> getCorrectScoreIcehockey(Matcher matcher) {
        return Stream.of(CorrectScore.first(Integer.parseInt(matcher.group(1))).second(Integer.parseInt(matcher.group(2))));
    }

    static Stream<Outcome> getCorrectScoreFootball(Matcher matcher) {
        return Stream.of(ru.brivaren.melbet.betcalculator.football.CorrectScore.first(Integer.parseInt(matcher.group(1))).second(Integer.parseInt(matcher.group(2))));
    }

    /**
     * Only "yes" in any case is true; null or any other text is false.
     */
    static boolean getOn(String on) {
        return "yes".equalsIgnoreCase(on);
    }
}
