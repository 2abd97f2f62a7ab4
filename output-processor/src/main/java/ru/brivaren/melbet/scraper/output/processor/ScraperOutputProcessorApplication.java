/*
 * Starts the Spring Boot service, enables discovery-client registration, and binds
 * ScraperKafkaProperties and ParsingProperties from external configuration so the parser and
 * messaging beans can inject them.
 */
package ru.brivaren.melbet.scraper.output.processor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;

import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;

@EnableDiscoveryClient
@SpringBootApplication
@EnableConfigurationProperties(value = {ScraperKafkaProperties.class, ParsingProperties.class})
public class ScraperOutputProcessorApplication {

    // Hands the command-line arguments to Spring, which builds the context, including the parser
    // factory beans and stream handlers, before processing starts.
    public static void main(String[] args) {
        SpringApplication.run(ScraperOutputProcessorApplication.class, args);
    }
}
