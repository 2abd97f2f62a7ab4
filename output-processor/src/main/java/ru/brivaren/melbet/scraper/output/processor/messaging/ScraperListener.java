package ru.brivaren.melbet.scraper.output.processor.messaging;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;

/**
 * Приемник сообщений {@link ScraperOutputDto}. Каждое сообщение - результат работы
 * скрапера.
 */
public interface ScraperListener {
	
	void processMessage(KStream<String, ScraperOutputDto> messages);
}
