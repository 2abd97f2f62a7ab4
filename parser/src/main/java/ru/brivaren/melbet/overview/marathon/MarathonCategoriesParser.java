/*
 * Lists categories from a Marathon page: each .category-container contributes its first element
 * with an href. That href serves as the id and, prefixed with the domain URL, as the link, while
 * the element's text becomes the name. A page redirected to the live popular page yields no
 * categories.
 */
package ru.brivaren.melbet.overview.marathon;

import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;

@SuppressWarnings("unused")
public class MarathonCategoriesParser extends AbstractCategoriesParser {
    private static final Pattern LIVE_POPULAR_PATTERN = Pattern.compile("live/popular(\\.html?)?$",
            Pattern.CASE_INSENSITIVE);

    public MarathonCategoriesParser(Domain domain) {
        super(domain);
    }

    @Override
    public Stream<Category> parse(Document document, String redirectedToURL) {
        if (isRedirected(redirectedToURL)) {
            return Stream.empty();
        }
        return document.select(".category-container").stream().map(e -> e.selectFirst("[href]"))
                .map(s -> Category.builder().url(getDomain().getUrl() + s.attr("href")).id(s.attr("href"))
                        .name(s.text()).build());
    }

    private boolean isRedirected(String redirectedToUrl) {
        // A null URL means no redirect; find lets the pattern match at the end of any longer URL,
        // with or without a .htm or .html ending.
        return Objects.nonNull(redirectedToUrl) && LIVE_POPULAR_PATTERN.matcher(redirectedToUrl).find();
    }
}
