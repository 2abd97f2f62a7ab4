/*
 * Supplies the error-stream consumer for scraper input that failed processing. Each failed
 * ScraperOutputDto is written out, with String keys and JSON values, to the failed-input topic
 * named in the Kafka binding properties.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.kstream.KStream;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;

@Component
@AllArgsConstructor
public class ScraperOutputErrorStreamConsumerFactory {

    private final ScraperKafkaProperties scraperKafkaProperties;
    private final ObjectMapper objectMapper;

    public Consumer<KStream<String, KafkaStreamErrorHandling.ProcessError<ScraperOutputDto>>> create() {
        return new ToTopicErrorStreamConsumer<>(
                scraperKafkaProperties.getBindings().getFailedInputTopic(),
                Serdes.String(),
                new JsonSerde<>(ScraperOutputDto.class, objectMapper)
        );
    }
}
