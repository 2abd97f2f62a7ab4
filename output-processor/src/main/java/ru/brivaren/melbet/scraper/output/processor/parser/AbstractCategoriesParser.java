/*
 * Base for parsers that read categories out of a parsed HTML page and its URL and return them as a
 * stream; subclasses reach the configured domain through the protected field.
 */
package ru.brivaren.melbet.scraper.output.processor.parser;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import lombok.RequiredArgsConstructor;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.Category;

/**
 * Парсер категорий от букмекера
 */
@RequiredArgsConstructor
public abstract class AbstractCategoriesParser {

    protected final ParsingProperties.Domain domain;

    public abstract Stream<Category> parse(Document source, String targetUrl);
}
