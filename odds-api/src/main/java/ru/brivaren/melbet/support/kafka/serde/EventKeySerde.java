/*
 * Turns EventKey values into colon-joined UTF-8 text and back, and OddsKeySerde reuses format and
 * SEPARATOR so that each odds key starts with its event's text.
 */
package ru.brivaren.melbet.support.kafka.serde;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.apache.kafka.common.serialization.Serdes;

import ru.brivaren.melbet.support.kafka.domain.EventKey;

/**
 * An event key as UTF-8 text {@code status:sportId:eventId}, e.g. {@code live:1:42}.
 */
public class EventKeySerde extends Serdes.WrapperSerde<EventKey> {

    static final String SEPARATOR = ":";

    public EventKeySerde() {
        super((topic, key) -> key == null ? null : format(key).getBytes(UTF_8),
                (topic, bytes) -> bytes == null ? null : parse(new String(bytes, UTF_8)));
    }

    static String format(EventKey key) {
        return String.join(SEPARATOR, key.getStatus(), key.getSportId(), key.getEventId());
    }

    static EventKey parse(String text) {
        // The limit of 3 keeps any later colons inside the event id, and text with fewer than two
        // colons, such as "live:42", throws ArrayIndexOutOfBoundsException on parts[2].
        String[] parts = text.split(SEPARATOR, 3);
        return EventKey.builder().
                status(parts[0]).
                sportId(parts[1]).
                eventId(parts[2]).
                build();
    }
}
