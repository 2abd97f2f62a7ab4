/*
 * Holds the map from Outcome to odds value that JSON is deserialized into.
 */
package ru.brivaren.melbet.scraper.output.processor.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import lombok.Value;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

/**
 * Обертка с карту исходов {@link Outcome} для десериализации.
 */
@Value
public class OddsWrapper {

	/**
	 * JSON object keys are strings, so OutcomeKeyDeserializer converts each key into an Outcome.
	 */
	@JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
	Map<Outcome, Double> odds;
	
}
