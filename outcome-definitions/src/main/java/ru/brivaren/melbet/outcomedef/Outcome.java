package ru.brivaren.melbet.outcomedef;

/**
 * A bet outcome. Its string form is {@code package.Class#param...} (see the generated {@code toString}),
 * read back by the class's static {@code fromString} and by {@link OutcomeKeyDeserializer}.
 */
public interface Outcome {

    String getSport();

    long getOutcomeId();

    /**
     * The parameters packed by {@link CompositeParamCodec#getOrderValue()}, two top bits cleared and the sign bit set.
     */
    long toLong();
}
