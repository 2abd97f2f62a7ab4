/*
 * Activates Spring Cloud Stream binding for the channels that ScraperKafkaStreamProcessor
 * declares, so stream listeners can consume their Kafka topics.
 */
package ru.brivaren.melbet.scraper.manager.configuration.kafka;

import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Configuration;

import ru.brivaren.melbet.scraper.manager.messaging.bindings.ScraperKafkaStreamProcessor;

@Configuration
@EnableBinding(ScraperKafkaStreamProcessor.class)
public class KafkaConfiguration {}
