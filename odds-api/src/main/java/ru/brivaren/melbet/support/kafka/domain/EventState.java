package ru.brivaren.melbet.support.kafka.domain;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a parsed event page gives for the event's state.
 */
@Getter
@Setter
@NoArgsConstructor
public class EventState {
    private String status;
    private String homeTeam;
    private String awayTeam;
    private String matchStart;
}
