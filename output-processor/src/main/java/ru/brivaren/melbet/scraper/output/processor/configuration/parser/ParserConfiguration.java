/*
 * Supplies parsers built on each call from a Domain's parser metadata. The three function beans
 * let callers create a parser from runtime arguments. Each lambda calls the matching
 * prototype-scoped @Bean method on this configuration, which Spring intercepts, so every call
 * yields a new bean built with the given arguments. Overview and categories parsers are made by
 * reflection, so their classes need public constructors taking (Domain, LocalDateTime) and
 * (Domain) respectively.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Configuration
public class ParserConfiguration {

	@Bean
	public BiFunction<Domain, LocalDateTime, AbstractOverviewParser> overviewParserFunction(){
		return (domain, now) -> overviewParser(domain, now);
	}
	
	@Bean
	public BiFunction<Domain, String, EventDetailsParser> detailsParserFunction(){
		return (domain, sportId) -> detailsParser(domain, sportId);
	}

	@Bean
	public Function<Domain, AbstractCategoriesParser> categoriesParserFunction(){
		return domain -> categoriesParser(domain);
	}
	
	@Bean
	@Scope(value = SCOPE_PROTOTYPE)
	@SneakyThrows
	public AbstractOverviewParser overviewParser(Domain domain, LocalDateTime now) {
		// @SneakyThrows lets reflection failures, such as a missing constructor, escape as
		// unchecked exceptions when a parser is requested rather than at startup.
		return domain.getParserMeta()
				.getOverviewParserClass()
				.getConstructor(Domain.class, LocalDateTime.class)
				.newInstance(domain, now);
	}
	
	@Bean
	@Scope(value = SCOPE_PROTOTYPE)
	@SneakyThrows
	public EventDetailsParser detailsParser(Domain domain, String sportId) {
		return domain.getParserMeta()
				.getDetailsParser(sportId);
	}

	@Bean
	@Scope(value = SCOPE_PROTOTYPE)
	@SneakyThrows
	public AbstractCategoriesParser categoriesParser(Domain domain) {
		return domain.getParserMeta()
				.getCategoriesParser()
				.getConstructor(Domain.class)
				.newInstance(domain);
	}
}
