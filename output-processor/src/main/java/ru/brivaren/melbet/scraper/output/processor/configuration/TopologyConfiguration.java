/*
 * Spring configuration for the output processor's Kafka Streams side, active outside the test
 * profile. It supplies the streams settings under the bean name that @EnableKafkaStreams looks up,
 * builds the topology by reading the input topic as String keys with JSON ScraperOutputDto values
 * and handing that stream to ScraperListener, and declares the input topic required. It also
 * constructs the message handlers, passing them the ObjectMapper and properties held in its
 * fields.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.kafka.configuration.RequiredTopics;
import ru.brivaren.melbet.metrics.worker.WorkerMetrics;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.messaging.ScraperListener;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.CategoriesHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.LiveDetailsHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.LiveOverviewHandler;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.PrematchOverviewHandler;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;

@Profile("!test")
@EnableKafkaStreams
@Configuration
public class TopologyConfiguration {

    /**
     * The same mapper decodes the input records and is given to LiveOverviewHandler, so both read
     * JSON with the same settings.
     */
    private final ObjectMapper objectMapper;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final ParsingProperties parsingProperties;

    /**
     * Spring Kafka finds the streams settings by exactly this bean name; under another name they
     * would not be used.
     */
    @Bean(name = "defaultKafkaStreamsConfig")
    KafkaStreamsConfiguration getStreamsConfig() {
        Map<String, Object> props = new HashMap<>();
        ScraperKafkaProperties.Props configProps = scraperKafkaProperties.getProps();
        props.put(StreamsConfig.CLIENT_ID_CONFIG, configProps.getClientId());
        // The application id also names the consumer group and prefixes the internal topics Kafka
        // Streams creates.
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
        // Internal changelog and repartition topics get a single replica each.
        props.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, 1);
        // Records are stamped with processing time, not the timestamp they carry, so any
        // time-based logic follows arrival order.
        props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);

        return new KafkaStreamsConfiguration(props);
    }

    @Bean
    public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder, ScraperListener scraperListener) {

        KStream<String, ScraperOutputDto> dtoStream = streamsBuilder
                .stream(
                        scraperKafkaProperties.getBindings().getInputTopic(),
                        Consumed.with(Serdes.String(), new JsonSerde<>(ScraperOutputDto.class, objectMapper))
                );

        scraperListener.processMessage(dtoStream);

        return streamsBuilder.build();
    }

    /**
     * Topics this program reads; kafka-support's auto-configuration waits for them at start.
     */
    @Bean
    public RequiredTopics requiredTopics() {
        RequiredTopics requiredTopics = new RequiredTopics();
        // Only the input topic is listed.
        requiredTopics.add(scraperKafkaProperties.getBindings().getInputTopic());
        return requiredTopics;
    }

    @Bean
    public LiveOverviewHandler liveOverviewHandler(ParsingService parsingService,
                                                   MonitoringTaskService monitoringTaskService,
                                                   ScraperOutputErrorStreamConsumerFactory scraperOutputErrorStreamConsumerFactory,
                                                   WorkerMetrics metrics) {
        // Receives the mapper and parsing properties held in this class's fields, beside the
        // injected services.
        return new LiveOverviewHandler(objectMapper, parsingProperties, parsingService, monitoringTaskService,
                scraperOutputErrorStreamConsumerFactory, metrics);
    }

    @Bean
    public PrematchOverviewHandler prematchOverviewHandler() {
        return new PrematchOverviewHandler();
    }

    @Bean
    public LiveDetailsHandler liveDetailsHandler(StreamsBuilder streamsBuilder, ParsingService parsingService) {
        // Gets the same StreamsBuilder that buildTopology uses, along with both property sets.
        return new LiveDetailsHandler(parsingProperties, scraperKafkaProperties, streamsBuilder, parsingService);
    }

    @Bean
    public CategoriesHandler categoriesHandler(ParsingService parsingService, StaticTaskService staticTaskService) {
        return new CategoriesHandler(parsingProperties, parsingService, staticTaskService);
    }

    /**
     * Spring injects all three dependencies through this constructor, the class's only one.
     */
    public TopologyConfiguration(ObjectMapper objectMapper, ScraperKafkaProperties scraperKafkaProperties, ParsingProperties parsingProperties) {
        this.objectMapper = objectMapper;
        this.scraperKafkaProperties = scraperKafkaProperties;
        this.parsingProperties = parsingProperties;
    }
}
