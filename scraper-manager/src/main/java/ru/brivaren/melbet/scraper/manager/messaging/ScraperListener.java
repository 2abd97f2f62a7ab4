/*
 * Contract for consuming a string-keyed Kafka stream of scraper output records.
 */
package ru.brivaren.melbet.scraper.manager.messaging;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;

public interface ScraperListener {

    void processMessage(KStream<String, ScraperOutputDto> stream);
}
