package ru.brivaren.melbet.support.kafka.domain;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a parsed event page gives for the event's score: the sport's score and the match time, kept
 * in the JSON form they arrive in.
 */
@Getter
@Setter
@NoArgsConstructor
public class EventScore {
    private JsonNode score;
    private JsonNode matchTime;
}
