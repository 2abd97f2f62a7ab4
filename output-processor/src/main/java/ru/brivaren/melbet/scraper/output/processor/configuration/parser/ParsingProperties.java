/*
 * Binds the "parsing" settings into a non-empty map from URL prefix to Domain, with non-blank keys
 * and non-null values that are themselves validated. After binding, each Domain gets its own key
 * as its URL.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration.parser;

import static java.lang.String.format;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.overview.pageobjects.Domain;

@Setter
@Getter
@Validated
@ConfigurationProperties("parsing")
public class ParsingProperties {

	
	@NotEmpty
	private Map<@NotBlank String, @NotNull @Valid Domain> domains;

	@PostConstruct
	public void init() {
		domains.entrySet()
			.forEach(e -> e.getValue().setUrl(e.getKey()));
	}

	/**
	 * Returns the first entry, in map iteration order, whose key begins the url: key "abc" matches
	 * "abc/live/1". If no key matches, it throws a RuntimeException.
	 */
	public Domain getDomainByUrl(String url) {
		return domains.entrySet()
			.stream()
			.filter(d -> url.startsWith(d.getKey()))
			.findFirst()
			.orElseThrow(() -> new RuntimeException(format("Domain config not found for url %s", url))).getValue();
	}
	
}
