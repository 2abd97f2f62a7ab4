/*
 * Takes a stream of scraper output together with a task type, and only logs a warning without
 * reading or changing the stream.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;

@Slf4j
public class PrematchOverviewHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {
    @Override
    public void accept(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
        // Both arguments are ignored, so no processing step or sink is attached to the stream
        // here.
        log.warn("Prematch overview is not implemented.");
    }
}
