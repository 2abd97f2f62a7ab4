/*
 * Base for site parsers that turn a fetched page into a stream of categories, keeping the domain
 * used to build absolute links.
 */
package ru.brivaren.melbet.overview;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;

@AllArgsConstructor
public abstract class AbstractCategoriesParser {
    @Getter
    private final Domain domain;

    public abstract Stream<Category> parse(Document document, String redirectedToUrl);
}
