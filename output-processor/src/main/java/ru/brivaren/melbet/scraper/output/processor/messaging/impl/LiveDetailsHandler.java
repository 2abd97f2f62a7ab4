/*
 * Stream topology for live-detail scraper output. Each record's page content is parsed into a
 * ParsedEventDetails using the domain matched from its URL. The result then goes through
 * DetailsTransformer to turn full odds into changes per key, and only non-empty maps are written
 * to the configured output topic as JSON.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.Map;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;

@AllArgsConstructor
public class LiveDetailsHandler implements Consumer<KStream<String, ScraperOutputDto>> {

    private final ParsingProperties parsingProperties;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final StreamsBuilder streamsBuilder;
    private final ParsingService parsingService;

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream) {

        // mapValues keeps the original record key, so the transformer's state store tracks odds
        // per incoming key.
        KStream<String, ParsedEventDetails> eventKafkaStream = stream.mapValues(v -> {
            Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
            return parsingService.parseDetails(ParsingTarget.builder()
                    .domain(domain)
                    .sportId(v.getSportId())
                    .url(v.getUrl())
                    .redirectedUrl(v.getRedirectedUrl())
                    .html(v.getContent())
                    .build()
            );
        });

        // The transformer is created here rather than injected, sharing the same properties so its
        // store name matches configuration.
        KStream<String,Map<String,Double>> changedOdds = new DetailsTransformer(scraperKafkaProperties)
                .transformStream(streamsBuilder,eventKafkaStream)
                .filter((k,v)->!v.isEmpty());

        changedOdds.to(scraperKafkaProperties.getOutputTopic().getName(), Produced.with(Serdes.String(), new JsonSerde<>(Map.class)));
    }
}
