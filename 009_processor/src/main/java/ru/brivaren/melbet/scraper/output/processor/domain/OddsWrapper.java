package ru.brivaren.melbet.scraper.output.processor.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

/**
 * Обертка с карту исходов {@link Outcome} для десериализации.
 */
@Value
@AllArgsConstructor(onConstructor_ = @ConstructorProperties("odds"))
public class OddsWrapper {

	@JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
	Map<Outcome, Double> odds;
	
}
