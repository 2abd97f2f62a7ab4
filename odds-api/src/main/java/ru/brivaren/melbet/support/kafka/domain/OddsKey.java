package ru.brivaren.melbet.support.kafka.domain;

import lombok.Value;

/**
 * Key of an odds record: the event's key and the outcome in its string form.
 */
@Value
public class OddsKey {
    EventKey eventKey;
    String outcome;
}
