/*
 * Turns a football event page, parsed by jsoup, into the details the rest of the program uses:
 * betting outcomes, current score, team names and elapsed time. Each call to parse builds a fresh
 * inner parser whose constructor pairs regular expressions with handler methods through
 * fillRegexMethods; each handler reads a Matcher's groups and returns a stream of Outcome values,
 * empty when the label yields no outcome. The inner class also overrides hooks of
 * AbstractXbetEventDetailsParser for the scoreboard, the team names, odds taken from every
 * bet_group element, and the match clock. The outer class adds the sport name and the score class.
 */
package ru.brivaren.melbet.xparser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.football.CorrectScore;
import ru.brivaren.melbet.betcalculator.football.DrawHalves;
import ru.brivaren.melbet.betcalculator.football.DrawTotal;
import ru.brivaren.melbet.betcalculator.football.IndividualTotalGoals;
import ru.brivaren.melbet.betcalculator.football.MatchResult;
import ru.brivaren.melbet.betcalculator.football.Result;
import ru.brivaren.melbet.betcalculator.football.ResultHalf;
import ru.brivaren.melbet.betcalculator.football.ScoreDraw;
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

public class XFootballMatchDetails implements EventDetailsParser {
  @Override
  public ParsedEventDetails parse(Document document, String redirectedToUrl) {
    // A new inner instance per call means nothing recorded while parsing one document carries over
    // to the next call; the redirect URL is not passed on.
    return new InnerXFootballMatchDetails().parse(document);
  }

  private static class InnerXFootballMatchDetails extends AbstractXbetEventDetailsParser {

    private InnerXFootballMatchDetails() {
      // Each pattern's groups are read by position or by name in its handler, so changing a
      // pattern's groups means updating the matching handler too.
      fillRegexMethods("^1X2 (FirstTeam|SecondTeam|Draw)$", this::getMatchResult);
      fillRegexMethods("^(FirstTeam|SecondTeam) Or (X|FirstTeam|SecondTeam)", this::getResult);
      fillRegexMethods("^Correct\\s+Score\\s+(\\d+)-(\\d+)", this::getCorrectScore);
      // Example: "Total Over 2.5" gives mode Over and goals 2.5; "Total 3" has no mode and is
      // treated as an exact total; a trailing "- No" makes the handler return nothing.
      fillRegexMethods(
          "^Total\\s*(?<mode>Under|Over|Exactly)?\\s*"
              + "(?<goals>\\d+(?:\\.\\d+)?)(?:- (?<on>Yes|No))?\\s*(?:\\(3Way\\))?",
          this::getTotalGoals);
      fillRegexMethods("^Individual Total (FirstTeam|SecondTeam) "
          + "(.?\\d+(?:\\.\\d+)?) (Over|Under)", this::getIndividualTotalGoals);
      fillRegexMethods("^(Any)?\\s?Team (FirstTeam|SecondTeam)?\\s?Win To Nil (Yes|No)",
          this::getToWinToNil);
      fillRegexMethods("^Handi\u0441ap (?<team>FirstTeam|SecondTeam) \\((?<goals>.?\\d+(?:\\.\\d+)?)\\)",
          this::getToWinMatchWithHandicap);
      // Group 2 is First or Second, group 3 is OrDraw, group 5 is Under or Over, group 6 an
      // optional digit and group 7 yes or no; "FirstTeamWinAndTotalUnder.yes" gives First, no
      // OrDraw, Under, no digit, yes.
      fillRegexMethods("^((First|Second)?Team?Win(OrDraw)?|Draw)(And)?Total"
          + "(Under|Over)(\\d)?\\.(yes|no)", this::getDrawTotal);
      fillRegexMethods("^Total Even - (Yes|No)", this::getTotalGoalsParity);
      fillRegexMethods("^To Win By (?<team>FirstTeam|SecondTeam) "
          + "By (?<goals>\\d+(?: - \\d+)?) Goals - (?<on>Yes|No)", this::getToWinByGoals);
      fillRegexMethods("^Team (?<team>FirstTeam|SecondTeam) "
          + "To Win (?<halves>At\\sLeast\\sOne\\sHalf|Both\\sHalves) (?<on>Yes|No)",
          this::getResultHalf);
      fillRegexMethods("^Score Draw - (?<on>Yes|No)", this::getScoreDraw);
      fillRegexMethods("Draw in (?<halves>At\\sLeast\\sOne\\sHalf|Both\\sHalves) (?<on>Yes|No)",
          this::getDrawHalves);
      fillRegexMethods("(?<any>Any)?\\s*Team (?<team>FirstTeam|SecondTeam)?\\s*"
          + "To Come From Behind And Win - (?<shutout>Yes|No)", this::getToWinFromBehind);
    }

    /**
     * When "Any" is present the team group is ignored and the either-team outcome is built; the
     * group named shutout holds the Yes/No answer.
     */
    private Stream<Outcome> getToWinFromBehind(Matcher matcher) {
      boolean on = EventDetailsParser.getOn(matcher.group("shutout"));
      if (Objects.nonNull(matcher.group("any"))) {
        return Stream.of(ToWinFromBehind.firstOrSecond(on));
      } else {
        if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
          return Stream.of(ToWinFromBehind.first(on));
        } else {
          return Stream.of(ToWinFromBehind.second(on));
        }
      }
    }

    private Stream<Outcome> getCorrectScore(Matcher matcher) {
      // "Correct Score 2-1" becomes first(2).second(1): group 1 is the first team's goals, group 2
      // the second's.
      return Stream
          .of(CorrectScore.first(Integer.parseInt(matcher.group(1)))
              .second(Integer.parseInt(matcher.group(2))));
    }

    private Stream<Outcome> getDrawTotal(Matcher matcher) {
      String team = matcher.group(2);
      boolean teamToDraw = Objects.nonNull(matcher.group(3));
      String mode = matcher.group(5);
      boolean zero = Objects.nonNull(matcher.group(6));
      boolean on = EventDetailsParser.getOn(matcher.group(7));
      DrawTotal.Builder1 teamBuilder;
      // Any team text other than First or Second, including an absent group, falls back to the
      // draw builder.
      if ("first".equalsIgnoreCase(team)) {
        teamBuilder = DrawTotal.first();
      } else if ("second".equalsIgnoreCase(team)) {
        teamBuilder = DrawTotal.second();
      } else {
        teamBuilder = DrawTotal.draw();
      }
      // Every mode other than Under, including an absent one, builds the over variant; zero is
      // true only when a digit followed the mode.
      if ("under".equalsIgnoreCase(mode)) {
        return Stream.of(teamBuilder.teamToDraw(teamToDraw).under().zero(zero).on(on));
      } else {
        return Stream.of(teamBuilder.teamToDraw(teamToDraw).over().zero(zero).on(on));
      }
    }

    private Stream<Outcome> getDrawHalves(Matcher matcher) {
      boolean on = EventDetailsParser.getOn(matcher.group("on"));
      // Any halves text other than "At Least One Half" is taken as both halves.
      if ("At Least One Half".equalsIgnoreCase(matcher.group("halves"))) {
        return Stream.of(DrawHalves.atLeastOneHalf().on(on));
      } else {
        return Stream.of(DrawHalves.inBothHalves().on(on));
      }
    }

    private Stream<Outcome> getScoreDraw(Matcher matcher) {
      return Stream.of(ScoreDraw.draw(EventDetailsParser.getOn(matcher.group("on"))));
    }

    private Stream<Outcome> getResultHalf(Matcher matcher) {
      ResultHalf.Builder1 teamBuilder;
      // Any team other than FirstTeam is treated as the second team.
      if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
        teamBuilder = ResultHalf.first();
      } else {
        teamBuilder = ResultHalf.second();
      }
      boolean on = EventDetailsParser.getOn(matcher.group("on"));
      if ("At Least One Half".equalsIgnoreCase(matcher.group("halves"))) {
        return Stream.of(teamBuilder.atLeastOneHalf().on(on));
      } else {
        return Stream.of(teamBuilder.bothHalves().on(on));
      }
    }

    private Stream<Outcome> getToWinByGoals(Matcher matcher) {
      // zero is set only when the goals text is exactly "2", "3" or "2 - 3"; for example "1" or
      // "4" leaves it false. The goals builder is always started with true.
      List<String> goalsList = Arrays.asList("2", "3", "2 - 3");
      boolean zero = false;
      if (goalsList.contains(matcher.group("goals"))) {
        zero = true;
      }
      boolean on = EventDetailsParser.getOn(matcher.group("on"));
      ToWinByGoals.Builder1 b1 = ToWinByGoals.goals(true);
      if ("FirstTeam".equalsIgnoreCase(matcher.group("team"))) {
        return Stream.of(b1.first().zero(zero).on(on));
      } else {
        return Stream.of(b1.second().zero(zero).on(on));
      }
    }

    private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher) {
      String team = matcher.group("team");
      // The goals group may start with a sign, so "-1.5" parses to -1.5 before roundToHalf; a
      // leading character that is not a sign makes parseDouble throw NumberFormatException.
      double goals = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
      if ("FirstTeam".equalsIgnoreCase(team)) {
        return Stream.of(ToWinMatchWithHandicap.match().home().goals(goals));
      } else {
        return Stream.of(ToWinMatchWithHandicap.match().away().goals(goals));
      }
    }

    private Stream<Outcome> getMatchResult(Matcher matcher) {
      // Lower-casing makes the switch ignore case; the pattern admits only the three team values.
      switch (matcher.group(1).toLowerCase()) {
        case "firstteam":
          return Stream.of(MatchResult.home());
        case "draw":
          return Stream.of(MatchResult.draw());
        case "secondteam":
          return Stream.of(MatchResult.away());
        default:
          return Stream.empty();
      }
    }

    private Stream<Outcome> getResult(Matcher matcher) {
      String first = matcher.group(1);
      String second = matcher.group(2);
      // FirstTeam or X gives hd and SecondTeam or X gives ad; every other pairing, such as
      // FirstTeam Or SecondTeam, gives ha.
      if ("FirstTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
        return Stream.of(Result.hd());
      } else if ("SecondTeam".equalsIgnoreCase(first) && "X".equalsIgnoreCase(second)) {
        return Stream.of(Result.ad());
      } else {
        return Stream.of(Result.ha());
      }
    }

    private Stream<Outcome> getTotalGoals(Matcher matcher) {
      String mode = matcher.group("mode");
      // The goals value is parsed and rounded before the No check, so a malformed number throws
      // even for labels that would be dropped.
      double expectedTotal = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group("goals")));
      if ("no".equalsIgnoreCase(matcher.group("on"))) {
        return Stream.empty();
      }
      // With no mode group, as in "Total 3", the exact-total outcome is built.
      if ("over".equalsIgnoreCase(mode)) {
        return Stream.of(TotalGoals.over(expectedTotal));
      } else if ("under".equalsIgnoreCase(mode)) {
        return Stream.of(TotalGoals.under(expectedTotal));
      } else {
        return Stream.of(TotalGoals.exact(expectedTotal));
      }
    }

    private Stream<Outcome> getIndividualTotalGoals(Matcher matcher) {
      IndividualTotalGoals.Builder1 b1;
      // Any team other than FirstTeam gets the second team's builder.
      if ("FirstTeam".equalsIgnoreCase(matcher.group(1))) {
        b1 = IndividualTotalGoals.first();
      } else {
        b1 = IndividualTotalGoals.second();
      }
      String mode = matcher.group(3);
      // The value may carry a sign, as in "+1.5"; Over and Under are the only modes the pattern
      // accepts.
      double expectedTotal = EventDetailsParser.roundToHalf(Double.parseDouble(matcher.group(2)));
      if ("over".equalsIgnoreCase(mode)) {
        return Stream.of(b1.over(expectedTotal));
      } else if ("under".equalsIgnoreCase(mode)) {
        return Stream.of(b1.under(expectedTotal));
      } else {
        return Stream.of(b1.exact(expectedTotal));
      }
    }

    private Stream<Outcome> getToWinToNil(Matcher matcher) {
      // group 1 is the optional "Any", group 2 the team, group 3 the Yes/No answer
      String team = matcher.group(2);
      boolean on = EventDetailsParser.getOn(matcher.group(3));
      // A missing team means the either-team outcome, whether or not "Any" was present.
      if (Objects.isNull(team)) {
        return Stream.of(ToWinToNil.firstOrSecond(on));
      } else if ("FirstTeam".equalsIgnoreCase(team)) {
        return Stream.of(ToWinToNil.first(on));
      } else {
        return Stream.of(ToWinToNil.second(on));
      }
    }

    private Stream<Outcome> getTotalGoalsParity(Matcher matcher) {
      // When getOn reports the answer as on the outcome is even, otherwise odd.
      if (EventDetailsParser.getOn(matcher.group(1))) {
        return Stream.of(TotalGoalsParity.even());
      } else {
        return Stream.of(TotalGoalsParity.odd());
      }
    }

    @Override
    AbstractScore getScore(Document document) {
      // Only the first two scoreboard numbers are joined with a colon: "2" and "1" give "2:1"; a
      // single element gives just "2".
      Elements tablo = document.getElementsByClass("c-tablo-count__num");
      if (tablo.isEmpty()) {
        // No scoreboard elements, as on a page before kickoff, is read as a 0:0 score.
        return new FootballScore("0:0");
      } else {
        String score = tablo.stream()
            .limit(2)
            .map(Element::text)
            .collect(Collectors.joining(":"));
        return new FootballScore(score);
      }
    }

    @Override
    void fillTeamsAndOdds(Document document) {
      // Team names are filled before odds are processed, so setHomeAwayTeam has run by the time
      // fillOdds handles each bet_group element.
      fillTeams(document);
      document.getElementsByClass("bet_group").forEach(this::fillOdds);
    }

    private void fillTeams(Document document) {
      // Three page layouts are tried in order, and the first one found wins. In this one the away
      // element must exist once the home element does, or get(0) throws IndexOutOfBoundsException.
      Elements homeTeamElem = document.getElementsByClass("c-tablo__team u-8pt-mr-2 u-tar");
      if (!homeTeamElem.isEmpty()) {
        setHomeAwayTeam(homeTeamElem.get(0).text(),
            document.getElementsByClass("c-tablo__team u-8pt-ml-2 u-tal").get(0).text());
        return;
      }
      homeTeamElem = document.getElementsByClass("c-teams__title");
      if (!homeTeamElem.isEmpty()) {
        // This layout and the next need at least two matching elements, home first and away
        // second.
        setHomeAwayTeam(homeTeamElem.get(0).text(), homeTeamElem.get(1).text());
        return;
      }
      homeTeamElem = document.getElementsByClass("bet-score__team");
      if (!homeTeamElem.isEmpty()) {
        setHomeAwayTeam(homeTeamElem.get(0).text(), homeTeamElem.get(1).text());
        return;
      }
      // When none of the layouts is found, parsing fails instead of continuing with unknown teams.
      throw new IllegalStateException("Cannot found teams");
    }

    @Override
    MatchDuration getDuration(Document document) {
      Elements tabloTextElems = document.getElementsByClass("c-tablo__text");
      if (tabloTextElems.isEmpty()) {
        return MatchDuration.emptyDuration();
      } else {
        // The last clock element is used. Text containing whitespace is split on single whitespace
        // characters and its first two parts go to additionalTime, so "45:00 +2" gives "45:00" and
        // "+2". Text with no whitespace is a plain time.
        String time = tabloTextElems.get(tabloTextElems.size() - 1).text();
        if (time.matches(".*\\s.*")) {
          String[] timeParts = time.split("\\s");
          return MatchDuration.additionalTime(timeParts[0], timeParts[1]);
        }
        return MatchDuration.time(time);
      }
    }

    @Override
    String getMatchStart(Document document) {
      // Always null; this parser never reads a start time from the page.
      return null;
    }
  }

  @Override
  public Class<? extends AbstractScore> getScoreClass() {
    // Matches the FootballScore instances that getScore builds.
    return FootballScore.class;
  }

  @Override
  public String getSport() {
    return "football";
  }

}
