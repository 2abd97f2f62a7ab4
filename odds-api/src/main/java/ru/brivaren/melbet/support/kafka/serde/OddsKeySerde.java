package ru.brivaren.melbet.support.kafka.serde;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.apache.kafka.common.serialization.Serdes;

import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * An odds key as UTF-8 text {@code status:sportId:eventId:outcome}, e.g.
 * {@code live:1:42:some.pkg.Win#v1.team(HOME)}. The event key comes first and ends with the
 * separator, so the keys of one event are one byte range and no other event's key falls inside it.
 */
public class OddsKeySerde extends Serdes.WrapperSerde<OddsKey> {

    public OddsKeySerde() {
        super((topic, key) -> key == null ? null
                        : (EventKeySerde.format(key.getEventKey()) + EventKeySerde.SEPARATOR + key.getOutcome()).getBytes(UTF_8),
                (topic, bytes) -> bytes == null ? null : parse(new String(bytes, UTF_8)));
    }

    private static OddsKey parse(String text) {
        String[] parts = text.split(EventKeySerde.SEPARATOR, 4);
        return new OddsKey(
                EventKey.builder().
                        status(parts[0]).
                        sportId(parts[1]).
                        eventId(parts[2]).
                        build(),
                parts[3]);
    }
}
