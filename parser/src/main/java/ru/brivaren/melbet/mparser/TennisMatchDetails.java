/*
 * Turns a tennis event page into parsed details by matching market names against regular
 * expressions with named groups. The outer class reports the sport and score class and delegates
 * each parse to a fresh inner parser, whose constructor registers every pattern with its handler.
 * Handlers read named groups such as mode, goals, set and team and build Outcome objects with the
 * tennis bet calculator builders. The set handicap takes its line from the span element.
 */
package ru.brivaren.melbet.mparser;

import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.TennisScore;
import ru.brivaren.melbet.betcalculator.tennis.MatchResult;
import ru.brivaren.melbet.betcalculator.tennis.SetBetting;
import ru.brivaren.melbet.betcalculator.tennis.SetTotalGames;
import ru.brivaren.melbet.betcalculator.tennis.TeamTotalGames;
import ru.brivaren.melbet.betcalculator.tennis.ToWinMatchWithHandicapBySets;
import ru.brivaren.melbet.betcalculator.tennis.TotalGames;
import ru.brivaren.melbet.betcalculator.tennis.TotalGoalsParity;
import ru.brivaren.melbet.betcalculator.tennis.TotalSets;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

public class TennisMatchDetails implements EventDetailsParser {

	@Override
	public ParsedEventDetails parse(Document document, String redirectedToUrl) {
		// A new inner parser per call repeats the pattern registrations and keeps no state between
		// pages.
		return new InnerTennisMatchDetails().parse(document, redirectedToUrl);
	}

	@Override
	public Class<? extends AbstractScore> getScoreClass() {
		return TennisScore.class;
	}

	@Override
	public String getSport() {
		return "tennis";
	}

	private static class InnerTennisMatchDetails extends AbstractMbetEventDetailsParser {
		private InnerTennisMatchDetails() {
			fillRegexMethods("Set_Betting\\.*\\.(?<home>\\d+)_(?<away>\\d+)", this::getSetBetting);
			// The goals group allows one optional leading character before the digits, so a signed
			// line such as '+22.5' still parses as a double.
			fillRegexMethods("Total_Games\\w*\\.(?<mode>Over|Under)_(?<goals>.?\\d+(?:\\.\\d+)?)", this::getTotalGames);
			fillRegexMethods("Total_Sets\\w*\\.(?<mode>Over|Under)_(?<goals>.?\\d+(?:\\.\\d+)?)", this::getTotalSets);
			fillRegexMethods("Total_Games_Odd_Or_Even\\.(?<parity>odd|even)", this::getTotalGoalsParity);
			fillRegexMethods("Match_Result\\.(?<winner>1|draw|3)", this::getMatchResult);
			// Example: '2nd_Set_Total_Games.Over_9.5' gives set 2 and over 9.5.
			fillRegexMethods("(?<set>\\d+)\\w*_Set_Total_Games\\d*\\.(?<mode>Over|Under)_(?<goals>\\d*(?:\\.\\d*)?)",
					this::getSetTotalGames);
			fillRegexMethods(
					"(?<team>First|Second)_Team_Total_Games\\d*\\.(?<mode>Over|Under)_(?<goals>\\d*(?:\\.\\d*)?)",
					this::getTeamTotalGames);
			fillRegexMethods("To_Win_Match_With_Handicap_By_Sets.*\\.HB_(?<result>[HA])",
					this::getToWinMatchWithHandicapBySets);

		}

		private Stream<Outcome> getSetBetting(Matcher matcher, Element span) {
			// Example: 'Set_Betting.2_1' gives 2 for home and 1 for away.
			return Stream.of(SetBetting.goalsHome(Integer.parseInt(matcher.group("home")))
					.goalsAway(Integer.parseInt(matcher.group("away"))));

		}

		private Stream<Outcome> getTotalGames(Matcher matcher, Element span) {
			double goals = Double.parseDouble(matcher.group("goals"));
			if ("over".equalsIgnoreCase(matcher.group("mode")))
				return Stream.of(TotalGames.over(goals));
			else
				return Stream.of(TotalGames.under(goals));
		}

		private Stream<Outcome> getTotalSets(Matcher matcher, Element span) {

			double goals = Double.parseDouble(matcher.group("goals"));
			if ("over".equalsIgnoreCase(matcher.group("mode")))
				return Stream.of(TotalSets.over(goals));
			else
				return Stream.of(TotalSets.under(goals));
		}

		private Stream<Outcome> getTotalGoalsParity(Matcher matcher, Element span) {
			if ("even".equalsIgnoreCase(matcher.group("parity")))
				return Stream.of(TotalGoalsParity.even());
			else
				return Stream.of(TotalGoalsParity.odd());
		}

		private Stream<Outcome> getMatchResult(Matcher matcher, Element span) {
			// Codes 1 and 3 map to home and away and draw to a draw; any other value gives an
			// empty stream.
			switch (matcher.group("winner").toLowerCase()) {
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

		private Stream<Outcome> getSetTotalGames(Matcher matcher, Element span) {
			int set = Integer.parseInt(matcher.group("set"));
			double goals = Double.parseDouble(matcher.group("goals"));
			// Here under is tested and over is the fallback, with case ignored, the reverse of the
			// match totals.
			if ("under".equalsIgnoreCase(matcher.group("mode")))
				return Stream.of(SetTotalGames.set(set).under(goals));
			else
				return Stream.of(SetTotalGames.set(set).over(goals));
		}

		private Stream<Outcome> getTeamTotalGames(Matcher matcher, Element span) {
			TeamTotalGames.Builder1 teamBuilder;
			// The team builder is chosen first so the under/over test is shared by both teams.
			if ("First".equalsIgnoreCase(matcher.group("team"))) {
				teamBuilder = TeamTotalGames.first();
			} else
				teamBuilder = TeamTotalGames.second();
			double goals = Double.parseDouble(matcher.group("goals"));
			if ("under".equalsIgnoreCase(matcher.group("mode")))
				return Stream.of(teamBuilder.under(goals));
			else
				return Stream.of(teamBuilder.over(goals));
		}

		private Stream<Outcome> getToWinMatchWithHandicapBySets(Matcher matcher, Element span) {
			// The handicap line is taken from the span through getHandicapGoals, since the pattern
			// captures only H or A.
			double goals = getHandicapGoals(span);
			if ("H".equalsIgnoreCase(matcher.group("result")))
				return Stream.of(ToWinMatchWithHandicapBySets.home(goals));
			else
				return Stream.of(ToWinMatchWithHandicapBySets.away(goals));
		}

		@Override
		AbstractScore getScore(String scoreString) {
			return new TennisScore(scoreString);
		}

	}

}
