/*
 * Value object with final fields describing one scraped event, created through the builder.
 * withSportId returns a copy with a different sport id, and matchTime defaults to an empty
 * duration when the builder leaves it unset.
 */
package ru.brivaren.melbet.overview.pageobjects;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.experimental.Wither;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;

@Value
@NonFinal
@Builder
public class ParsedEvent {
	String id;
	String url;
	String name;
	@Wither
	String sportId;
	LocalDateTime startDateTime;
	Map<String, Double> showcaseOdds; // ключ - это outcome
	AbstractScore score;
	@Builder.Default
	MatchDuration matchTime = MatchDuration.emptyDuration();
}
