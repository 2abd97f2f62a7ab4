package ru.brivaren.melbet.odds.api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueIterator;

import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

@UtilityClass
public class KafkaStoreUtils {

    // OddsKeySerde writes the event key before the outcome, so the odds of one event are the byte
    // range from the empty outcome to this one (outcome string forms are class names and params).
    private static final String LAST_OUTCOME = String.valueOf(Character.MAX_VALUE);

    /**
     * The odds of one event, read whole from the odds global store (the store iterator is closed
     * before returning).
     */
    public static Iterator<KeyValue<OddsKey, Double>> getOutcomeOdds(KafkaStoreProvider provider,
                                                                     String status,
                                                                     String sportId,
                                                                     String eventId) {
        EventKey eventKey = EventKey.builder().
                status(status).
                sportId(sportId).
                eventId(eventId).
                build();
        List<KeyValue<OddsKey, Double>> odds = new ArrayList<>();
        try (KeyValueIterator<OddsKey, Double> range = provider.getOutcomeOddsStore().range(
                new OddsKey(eventKey, ""), new OddsKey(eventKey, LAST_OUTCOME))) {
            range.forEachRemaining(odds::add);
        }
        return odds.iterator();
    }
}
