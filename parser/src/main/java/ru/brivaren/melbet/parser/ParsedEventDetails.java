/*
 * Mutable holder for one event's parsed odds, timing, score, teams and status, with Lombok
 * generating accessors, a builder and both constructors.
 */
package ru.brivaren.melbet.parser;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParsedEventDetails {
    /**
     * The builder starts the map empty instead of null. JSON object keys arrive as strings, so
     * OutcomeKeyDeserializer converts each one into an Outcome key.
     */
    @Builder.Default
    @JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
    private Map<Outcome, Double> odds = new HashMap<>();
    private MatchDuration matchTime;
    private String matchStart;
    private AbstractScore score;
    private String homeTeam;
    private String awayTeam;
    private String status;
}
