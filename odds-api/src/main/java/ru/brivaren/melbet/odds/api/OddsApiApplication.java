package ru.brivaren.melbet.odds.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Bean;

import ru.brivaren.melbet.kafka.configuration.KafkaSupportAutoConfiguration;
import ru.brivaren.melbet.odds.api.configuration.kafka.KafkaProperties;
import ru.brivaren.melbet.odds.api.configuration.kafka.KafkaSupportConfiguration;

// KafkaSupportConfiguration is this program's own form of kafka-support's auto-configuration (both define
// streamBuilderConfigurer), so the shared one stays out.
@SpringBootApplication(exclude = KafkaSupportAutoConfiguration.class)
@ConfigurationPropertiesScan
public class OddsApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(OddsApiApplication.class, args);
    }

    // The input topics the topology reads; the program stops at start if one is missing.
    @Bean
    KafkaSupportConfiguration.RequiredTopics requiredTopics(KafkaProperties kafkaProperties) {
        KafkaProperties.Bindings bindings = kafkaProperties.getBindings();
        KafkaSupportConfiguration.RequiredTopics requiredTopics = new KafkaSupportConfiguration.RequiredTopics();
        requiredTopics.add(bindings.getEventState().getTopic());
        requiredTopics.add(bindings.getEventScore().getTopic());
        requiredTopics.add(bindings.getOutcomeOdds().getTopic());
        return requiredTopics;
    }
}
