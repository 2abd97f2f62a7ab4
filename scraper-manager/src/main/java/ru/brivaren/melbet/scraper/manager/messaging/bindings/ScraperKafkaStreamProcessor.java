/*
 * Binding interface exposing the scraper output stream, with INPUT as its binding name.
 */
package ru.brivaren.melbet.scraper.manager.messaging.bindings;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;

public interface ScraperKafkaStreamProcessor {

    String INPUT = "input";

    KStream<String, ScraperOutputDto> input();
}
