/*
 * Exercises generated outcome classes: every sample must survive toString/fromString and
 * toLong/fromLong, toLong must rank outcomes as their parameters do, and Jackson must read Outcome
 * map keys back through OutcomeKeyDeserializer while rejecting keys that name no known outcome.
 */
package ru.brivaren.melbet.outcomes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;
import ru.brivaren.melbet.outcomes.complex.BigData;
import ru.brivaren.melbet.outcomes.simple.BooleanOnly;
import ru.brivaren.melbet.outcomes.simple.DoubleOnly;
import ru.brivaren.melbet.outcomes.simple.EnumOnly;
import ru.brivaren.melbet.outcomes.simple.EnumWithBoolean;
import ru.brivaren.melbet.outcomes.simple.EnumWithDouble;
import ru.brivaren.melbet.outcomes.simple.EnumWithInteger;
import ru.brivaren.melbet.outcomes.simple.IntegerOnly;

class OutcomesTest {

    /**
     * One chain mixing enum, decimal, integer and boolean parameters, shared by the round-trip,
     * ordering and JSON tests.
     */
    private static final BigData BIG = BigData.second().over(-2.5).old(42).dark(true).canDance(false)
            .birthYear(1990).cash(7.5);

    /**
     * One Arguments per generated class: an instance and its two static readers.
     */
    static Stream<Arguments> samples() {
        return Stream.of(
                samples(BIG, BigData::fromString, BigData::fromLong),
                samples(BooleanOnly.on(true), BooleanOnly::fromString, BooleanOnly::fromLong),
                samples(DoubleOnly.cash(-0.5), DoubleOnly::fromString, DoubleOnly::fromLong),
                samples(EnumOnly.away(), EnumOnly::fromString, EnumOnly::fromLong),
                samples(EnumWithBoolean.draw(true), EnumWithBoolean::fromString, EnumWithBoolean::fromLong),
                samples(EnumWithDouble.home(2.5), EnumWithDouble::fromString, EnumWithDouble::fromLong),
                samples(EnumWithInteger.away(-3), EnumWithInteger::fromString, EnumWithInteger::fromLong),
                samples(IntegerOnly.age(77), IntegerOnly::fromString, IntegerOnly::fromLong));
    }

    /**
     * Arguments.of takes plain Objects, where a bare method reference has no target type; this
     * helper's parameters give it one.
     */
    private static Arguments samples(Outcome outcome, Function<String, Outcome> fromString,
            LongFunction<Outcome> fromLong) {
        return Arguments.of(outcome, fromString, fromLong);
    }

    @ParameterizedTest
    @MethodSource("samples")
    void samplesRoundTrip(Outcome outcome, Function<String, Outcome> fromString, LongFunction<Outcome> fromLong) {
        // Equality after the round trip relies on the generated classes' equals.
        assertEquals(outcome, fromString.apply(outcome.toString()));
        assertEquals(outcome, fromLong.apply(outcome.toLong()));
    }

    @Test
    void toLongFollowsParameterOrder() {
        // For the same enum value a larger decimal gives a larger long, negatives included.
        assertThat(EnumWithDouble.home(1.5).toLong()).isLessThan(EnumWithDouble.home(2.0).toLong())
                .isGreaterThan(EnumWithDouble.home(-1.5).toLong());
        // The enum parameter outweighs the decimal after it: home(100.0) still ranks below
        // draw(-100.0).
        assertThat(EnumWithDouble.home(100.0).toLong()).isLessThan(EnumWithDouble.draw(-100.0).toLong());
        // The offset-binary code keeps -1 below 0 even though the long is packed unsigned.
        assertThat(IntegerOnly.age(-1).toLong()).isLessThan(IntegerOnly.age(0).toLong());
        // birthYear -4 versus -3 decides the order although cash goes from 0.0 down to -9.0, so
        // earlier parameters in the chain are more significant.
        assertThat(BigData.first().under(1.0).yang(3).light(false).canDance(false).birthYear(-4).cash(0.0).toLong())
                .isLessThan(BigData.first().under(1.0).yang(3).light(false).canDance(false).birthYear(-3)
                        .cash(-9.0).toLong());
    }

    static class Odds {
        /**
         * Jackson has no default key deserializer for the Outcome interface, so the map field
         * names one explicitly.
         */
        @JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
        public Map<Outcome, Double> odds;
    }

    @Test
    void jsonKeysReadBackThroughOutcomeKeyDeserializer() throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        // Keys from three classes, so the deserializer must pick each class from the key text.
        final Map<Outcome, Double> odds = Map.of(BIG, 1.85, EnumOnly.draw(), 3.2, EnumWithDouble.away(-1.5), 2.05);

        // Jackson writes these keys with toString, the form fromString reads back; wrapping under
        // "odds" matches the Odds field.
        final String json = mapper.writeValueAsString(Map.of("odds", odds));

        assertEquals(odds, mapper.readValue(json, Odds.class).odds);
    }

    /**
     * Each key fails at a different step: unknown class, a class that is not an Outcome, no '#',
     * an enum value EnumOnly does not know, and a second class name after the first '#', which
     * EnumOnly's fromString receives.
     */
    @ParameterizedTest
    @ValueSource(strings = {
            "ru.brivaren.melbet.outcomes.simple.NoSuchOutcome#home",
            "java.lang.String#home",
            "ru.brivaren.melbet.outcomes.simple.EnumOnly",
            "ru.brivaren.melbet.outcomes.simple.EnumOnly#nowhere",
            "ru.brivaren.melbet.outcomes.simple.EnumOnly#ru.brivaren.melbet.outcomes.simple.BooleanOnly#on(true)"})
    void keyOfNoKnownOutcomeFails(String key) {
        final String json = "{\"odds\":{\"" + key + "\":1.5}}";

        // Jackson wraps the deserializer's exception in a JsonMappingException, keeping it as the
        // cause.
        assertThatThrownBy(() -> new ObjectMapper().readValue(json, Odds.class))
                .isInstanceOf(JsonMappingException.class)
                .hasCauseInstanceOf(OutcomeDeserializationException.class);
    }
}
