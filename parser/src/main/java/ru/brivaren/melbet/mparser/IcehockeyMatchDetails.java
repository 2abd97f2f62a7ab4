/*
 * Turns an ice hockey event page into parsed details by matching market names against regular
 * expressions. The public class only reports the sport name and score class. For each parse call
 * it builds a fresh inner parser, whose constructor registers every pattern with its handler
 * through fillRegexMethods. Each handler gets the Matcher for its pattern and the page Element,
 * reads capture groups (team, period, over/under, line) and returns a stream of Outcome objects
 * built with the icehockey bet calculator builders. The handicap handlers read their line from the
 * element instead of from the name.
 */
package ru.brivaren.melbet.mparser;

import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.betcalculator.icehockey.CorrectScore;
import ru.brivaren.melbet.betcalculator.icehockey.CorrectScoreByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.DoubleChanceByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.IndividualTotalGoals;
import ru.brivaren.melbet.betcalculator.icehockey.MatchWinner;
import ru.brivaren.melbet.betcalculator.icehockey.Result;
import ru.brivaren.melbet.betcalculator.icehockey.ResultByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScore;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScoreByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TeamToScoreInEachPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.ToWinMatchWithHandicap;
import ru.brivaren.melbet.betcalculator.icehockey.ToWinMatchWithHandicapByPeriod;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoals;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoalsOddEven;
import ru.brivaren.melbet.betcalculator.icehockey.TotalGoalsUnderOverByPeriod;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.betcalculator.score.IceHockeyScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.parser.EventDetailsParser;
import ru.brivaren.melbet.parser.ParsedEventDetails;

public class IcehockeyMatchDetails implements EventDetailsParser {
	@Override
	public ParsedEventDetails parse(Document document, String redirectedToUrl) {
		// A new inner parser is built on every call, so the constructor's pattern registrations
		// are repeated each time and no parser state is kept between documents.
		return new InnerIceHockeyMatchDetails().parse(document, redirectedToUrl);
	}

	@Override
	public Class<? extends AbstractScore> getScoreClass() {
		// Must agree with getScore in the inner class, which builds IceHockeyScore from score
		// strings.
		return IceHockeyScore.class;
	}

	@Override
	public String getSport() {
		return "icehockey";

	}

	private static class InnerIceHockeyMatchDetails extends AbstractMbetEventDetailsParser {
		private InnerIceHockeyMatchDetails() {
			// In the period patterns the first group is the period digits and \w* takes the
			// ordinal suffix, so 'Result_-_2nd_Period.HA' gives period 2 and code HA.
			fillRegexMethods("Result_-_(\\d*)\\w*_Period\\d*\\.(HD|AD|HA)", this::getDoubleChanceByPeriod);
			fillRegexMethods("Match_Winner\\.HB_([HA])", this::getMatchWinner);
			// The score pair is handled by the shared EventDetailsParser.getCorrectScoreIcehockey,
			// which receives only the matcher; the span is ignored.
			fillRegexMethods("Correct_Score.*\\.(\\d+)_(\\d+)",
					(m, s) -> EventDetailsParser.getCorrectScoreIcehockey(m));
			// The line may be whole or decimal, so 'Total_Goals.Over_5.5' gives Over and 5.5.
			fillRegexMethods("Total_Goals\\d*\\.(Under|Over)_(\\d+(?:\\.\\d+)?)", this::getTotalGoals);
			fillRegexMethods("Total_Goals\\d*\\.(odd|even)", this::getTotalGoalsOddEven);
			// Codes 1 and 3 stand for home and away and draw for a draw; the two-letter codes are
			// double-chance pairs resolved in getResult.
			fillRegexMethods("Result\\d*\\.(1|draw|3|HD|HA|AD)", this::getResult);
			fillRegexMethods("(First|Second)_Team_To_Score\\.(yes|no)", this::getTeamToScore);
			fillRegexMethods("Total_Goals_\\((First|Second)_Team\\)\\d*\\.(Over|Under)_(\\d+(?:\\.\\d+)?)",
					this::getIndividualTotalGoals);
			fillRegexMethods("Result_-_(\\d*)\\w*_Period\\d*\\.RN_([HDA])", this::getResultByPeriod);
			fillRegexMethods("Total_Goals_-_(\\d*)\\w*_Period\\d*\\.(Under|Over)_(\\d+(?:\\.\\d+)?)",
					this::getTotalGoalsUnderOverByPeriod);
			fillRegexMethods("Total_Goals_-_(\\d*)\\w*_Period\\d*\\.(Under|Over)_(\\d+(?:\\.\\d+)?)",
					this::getTotalGoalsUnderOverByPeriod);
			fillRegexMethods("(\\d)\\w*_Period_Correct_Score_(?:\\(Dynamic_Type\\))?\\.(\\d+)_(\\d+)",
					this::getCorrectScoreByPeriod);
			fillRegexMethods("(First|Second)_Team_To_Score_-_(\\d)\\w*_Period\\.(yes|no)", this::getTeamToScoreByPeriod);

			fillRegexMethods("(First|Second)_Team_To_Score_In_Each_Period\\.(yes|no)", this::getTeamToScoreInEachPeriod);

			// Handicap patterns capture no line; the named groups result and period are read by
			// name, and the line comes from the span.
			fillRegexMethods("To_Win_Match_With_Handicap\\d*\\.HB_(?<result>[HA])", this::getToWinMatchWithHandicap);

			fillRegexMethods("To_Win_(?<period>\\d+)\\w*_Period_With_Handicap\\d*.HB_(?<result>[HA])",
					this::getToWinMatchWithHandicapByPeriod);

		}

		private Stream<Outcome> getMatchWinner(Matcher matcher, Element span) {
			String group = matcher.group(1);
			// Only H gives home; any other value, which the pattern limits to A, gives away.
			if ("H".equalsIgnoreCase(group))
				return Stream.of(MatchWinner.home());
			else
				return Stream.of(MatchWinner.away());
		}

		@SuppressWarnings("unused")
		private Stream<Outcome> getCorrectScore(Matcher matcher) {
			return Stream.of(CorrectScore.first(Integer.parseInt(matcher.group(1)))
					.second(Integer.parseInt(matcher.group(2))));
		}

		private Stream<Outcome> getTeamToScore(Matcher matcher, Element span) {
			// Group 2 is yes or no, and getOn turns it into the flag passed to on(...).
			boolean on = EventDetailsParser.getOn(matcher.group(2));
			if ("First".equalsIgnoreCase(matcher.group(1)))
				return Stream.of(TeamToScore.first().on(on));
			else
				return Stream.of(TeamToScore.second().on(on));
		}

		private Stream<Outcome> getTeamToScoreInEachPeriod(Matcher matcher, Element span) {
			boolean on = EventDetailsParser.getOn(matcher.group(2));
			if ("First".equalsIgnoreCase(matcher.group(1)))
				return Stream.of(TeamToScoreInEachPeriod.first().on(on));
			else
				return Stream.of(TeamToScoreInEachPeriod.second().on(on));
		}

		private Stream<Outcome> getTeamToScoreByPeriod(Matcher matcher, Element span) {
			boolean on = EventDetailsParser.getOn(matcher.group(3));
			// The team is group 1 and the period digit is group 2, so
			// 'Second_Team_To_Score_-_3rd_Period.no' gives the second team, period 3 and the flag
			// from 'no'.
			int period = Integer.parseInt(matcher.group(2));
			if ("First".equalsIgnoreCase(matcher.group(1)))
				return Stream.of(TeamToScoreByPeriod.period(period).first().on(on));
			else
				return Stream.of(TeamToScoreByPeriod.period(period).second().on(on));
		}

		private Stream<Outcome> getCorrectScoreByPeriod(Matcher matcher, Element span) {
			// Example: '2nd_Period_Correct_Score_.1_0' gives period 2 with first 1 and second 0.
			int period = Integer.parseInt(matcher.group(1));
			return Stream.of(CorrectScoreByPeriod.period(period).first(Integer.parseInt(matcher.group(2)))
					.second(Integer.parseInt(matcher.group(3))));
		}

		private Stream<Outcome> getTotalGoals(Matcher matcher, Element span) {
			double goals = Double.parseDouble(matcher.group(2));
			// The comparison ignores case, and anything but Over, which the pattern limits to
			// Under, becomes an under outcome.
			if ("over".equalsIgnoreCase(matcher.group(1)))
				return Stream.of(TotalGoals.over(goals));
			else
				return Stream.of(TotalGoals.under(goals));
		}

		private Stream<Outcome> getTotalGoalsOddEven(Matcher matcher, Element span) {
			if ("even".equalsIgnoreCase(matcher.group(1)))
				return Stream.of(TotalGoalsOddEven.even());
			else
				return Stream.of(TotalGoalsOddEven.odd());
		}

		private Stream<Outcome> getResult(Matcher matcher, Element span) {
			// The code is lower-cased before the switch, so HD, HA and AD reach the lower-case
			// cases.
			switch (matcher.group(1).toLowerCase()) {
			case "1":
				return Stream.of(Result.home());
			case "draw":
				return Stream.of(Result.draw());
			case "3":
				return Stream.of(Result.away());

			case "hd":
				return Stream.of(Result.hd());
			case "ha":
				return Stream.of(Result.ha());
			case "ad":
				return Stream.of(Result.ad());
			// Any other code yields an empty stream, so no outcome is added for it.
			default:
				return Stream.empty();
			}
		}

		@SuppressWarnings("resource")
		private Stream<Outcome> getResultByPeriod(Matcher matcher, Element span) {
			int period = Integer.parseInt(matcher.group(1));
			// The builder is fixed to the period first; the H, D or A code then chooses home, draw
			// or away.
			ResultByPeriod.Builder1 pb = ResultByPeriod.period(period);

			if ("h".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(pb.home());
			else if ("d".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(pb.draw());
			else
				return Stream.of(pb.away());

		}

		@SuppressWarnings("resource")
		private Stream<Outcome> getDoubleChanceByPeriod(Matcher matcher, Element span) {
			int period = Integer.parseInt(matcher.group(1));
			DoubleChanceByPeriod.Builder1 pb = DoubleChanceByPeriod.period(period);
			// HD is the fallback branch, reached by the remaining code the pattern allows.
			if ("ha".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(pb.ha());
			else if ("ad".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(pb.ad());
			else
				return Stream.of(pb.hd());
		}

		private Stream<Outcome> getTotalGoalsUnderOverByPeriod(Matcher matcher, Element span) {
			int period = Integer.parseInt(matcher.group(1));
			// Group 1 is the period, group 2 the direction and group 3 the line, so
			// 'Total_Goals_-_1st_Period.Under_1.5' gives period 1, under 1.5.
			double goals = Double.parseDouble(matcher.group(3));
			if ("over".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(TotalGoalsUnderOverByPeriod.period(period).over(goals));
			else
				return Stream.of(TotalGoalsUnderOverByPeriod.period(period).under(goals));
		}

		private Stream<Outcome> getIndividualTotalGoals(Matcher matcher, Element span) {
			double total = Double.parseDouble(matcher.group(3));
			IndividualTotalGoals.Builder1 team;
			// The team builder is chosen first so that one over/under branch serves both teams.
			if ("first".equalsIgnoreCase(matcher.group(1))) {
				team = IndividualTotalGoals.first();
			} else
				team = IndividualTotalGoals.second();
			if ("over".equalsIgnoreCase(matcher.group(2)))
				return Stream.of(team.over(total));
			else
				return Stream.of(team.under(total));
		}

		private Stream<Outcome> getToWinMatchWithHandicap(Matcher matcher, Element span) {
			// The handicap value is not in the matched name; getHandicapGoals reads it from the
			// span element.
			double goals = getHandicapGoals(span);
			if ("h".equalsIgnoreCase(matcher.group("result")))
				return Stream.of(ToWinMatchWithHandicap.home(goals));
			else
				return Stream.of(ToWinMatchWithHandicap.away(goals));
		}

		private Stream<Outcome> getToWinMatchWithHandicapByPeriod(Matcher matcher, Element span) {
			double goals = getHandicapGoals(span);
			// The period comes from the named group, so 'To_Win_3rd_Period_With_Handicap.HB_A'
			// gives period 3 and away.
			int period = Integer.parseInt(matcher.group("period"));
			if ("h".equalsIgnoreCase(matcher.group("result")))
				return Stream.of(ToWinMatchWithHandicapByPeriod.period(period).home(goals));
			else
				return Stream.of(ToWinMatchWithHandicapByPeriod.period(period).away(goals));
		}

		@Override
		AbstractScore getScore(String scoreString) {
			return new IceHockeyScore(scoreString);
		}
	}
}
