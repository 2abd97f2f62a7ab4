/*
 * Parses live event detail pages into odds maps, passes them through DetailsTransformer, and
 * writes the non-empty results as JSON to the configured output topic. Each record's page is
 * parsed with the domain matched by its URL. The transformer is built here from the Kafka
 * properties and given the shared StreamsBuilder along with the parsed stream, so its store
 * follows the LIVE_DETAIL configuration.
 */
package ru.brivaren.melbet.scraper.manager.messaging.impl;

import java.util.Map;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;

@AllArgsConstructor
public class LiveDetailsHandler implements Consumer<KStream<String, ScraperOutputDto>> {

    private final ParsingProperties parsingProperties;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final StreamsBuilder streamsBuilder;
    private final ParsingService parsingService;

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream) {
        KStream<String, ParsedDetailedEvent> eventKafkaStream =
            stream.mapValues(v -> {
                ParsingProperties.Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
                return parsingService.parseDetails(
                        new ParsingTarget(domain, v.getUrl(), v.getContent())
                    );
            });

        KStream<String, Map<String, Double>> changedOdds =
            new DetailsTransformer(scraperKafkaProperties)
                .transformStream(streamsBuilder, eventKafkaStream)
                .filter((k, v) -> !v.isEmpty());

        // Keys are written as strings and values with a JSON serde for Map, matching the
        // transformer's output types.
        changedOdds.to(
            scraperKafkaProperties.getOutputTopic().getName(),
            Produced.with(Serdes.String(), new JsonSerde(Map.class))
        );
    }
}
