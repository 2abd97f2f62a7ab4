/*
 * Hands out overview, event-details and categories parsers for a Domain by applying three injected
 * function beans. The factory holds no other state, so what each call returns, including whether
 * it is a fresh instance, depends entirely on those functions.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import java.time.LocalDateTime;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.AbstractOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.parser.EventDetailsParser;

@Component
@AllArgsConstructor
public class ParserFactory {

	/**
	 * Spring fills these three fields through the generated constructor, matching beans by their
	 * full generic types, so each function type needs one unambiguous bean.
	 */
	private final BiFunction<Domain, LocalDateTime, AbstractOverviewParser> overviewParserFunction;
	private final BiFunction<Domain, String, EventDetailsParser> detailsParserFunction;
	private final Function<Domain, AbstractCategoriesParser> categoriesParserFunction;


	public AbstractOverviewParser overviewParser(Domain domain, LocalDateTime now) {
		return overviewParserFunction.apply(domain, now);
	}

	public EventDetailsParser detailsParser(Domain domain, String sportId) {
		return detailsParserFunction.apply(domain, sportId);
	}
	
	public AbstractCategoriesParser categoriesParser(Domain domain) {
		return categoriesParserFunction.apply(domain);
	}
}
