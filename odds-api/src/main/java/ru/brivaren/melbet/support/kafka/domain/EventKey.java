package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;

/**
 * Key of an event's state and score records: status ("live", "finished", ...), sport id and event id
 * as the site gives them.
 */
@Value
@Builder
public class EventKey {
    String status;
    String sportId;
    String eventId;
}
