/*
 * Starts the scraper bootstrapper as a Spring Boot application and turns on binding of
 * ScraperTaskProperties, so the scraper.task settings are available as a bean to other components.
 */
package ru.brivaren.melbet.scraper.bootstrapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;

@SpringBootApplication
@EnableConfigurationProperties(ScraperTaskProperties.class)
public class ScraperBootstrapperApplication {

  public static void main(final String[] args) {
    SpringApplication.run(ScraperBootstrapperApplication.class, args);
  }
}
