/*
 * Binds settings under the scraper.kafka prefix into a validated tree: connection props, the input
 * and failed-input topic names, the output topic name, and a map from task type to store name.
 * Each nested object carries @Valid, so the blank checks inside Props, Bindings and OutputTopic
 * run along with the outer @NotNull ones, and a missing or blank entry fails binding at startup.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.app;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.scraper.common.domain.TaskType;

/**
 * Настройки Kafka Streams: подключение, входной топик и топик отброшенных сообщений, выходной
 * топик изменений коэффициентов и имена хранилищ по типу задачи.
 */
@Getter
@Setter
@Validated
@ConfigurationProperties("scraper.kafka")
public class ScraperKafkaProperties {

	@Valid
	@NotNull
	private Props props;

	@Valid
	@NotNull
	private Bindings bindings;

	@Valid
	@NotNull
	private OutputTopic outputTopic;

	/**
	 * Needs at least one entry; each key must be non-null and each value non-blank.
	 */
	@NotEmpty
	private Map<@NotNull TaskType, @NotBlank String> stores;

	@Getter
	@Setter
	public static class Props {
		@NotBlank
		private String bootstrapServers;
		@NotBlank
		private String clientId;
		@NotBlank
		private String applicationId;
	}

	@Getter
	@Setter
	public static class Bindings {
		@NotBlank
		private String inputTopic;
		@NotBlank
		private String failedInputTopic;
	}

	@Getter
	@Setter
	public static class OutputTopic {
		@NotBlank
		private String name;
	}
}
