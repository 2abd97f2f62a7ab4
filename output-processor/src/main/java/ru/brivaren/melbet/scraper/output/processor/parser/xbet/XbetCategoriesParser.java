/*
 * Extracts category names and links from a parsed sports page, keeping only the menu section that
 * holds the active sport entry.
 */
package ru.brivaren.melbet.scraper.output.processor.parser.xbet;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.Category;
import ru.brivaren.melbet.scraper.output.processor.parser.AbstractCategoriesParser;

public class XbetCategoriesParser extends AbstractCategoriesParser {
    public XbetCategoriesParser(ParsingProperties.Domain domain) {
        super(domain);
    }

    @Override
    public Stream<Category> parse(Document document, String targetUrl) {
        // Takes the first child of any .sport_menu block that contains a .sportMenuActive element;
        // if none matches, the result is an empty stream, not an error.
        return document.select(".sport_menu").stream()
                .flatMap(sm -> sm.children().stream())
                .filter(e -> e.selectFirst(".sportMenuActive") != null)
                .findFirst()
                .map(categoryMenu -> categoryMenu.select("ul a")
                        .stream()
                        .map(categoryEl -> Category.builder()
                                .name(categoryEl.ownText())
                                .url(buildUrl(categoryEl))
                                .build()))
                .orElse(Stream.empty());
    }

    /**
     * Concatenates the configured domain URL, a slash and the raw href, so base B with href line/x
     * gives B/line/x; a leading slash in the href is kept.
     */
    private String buildUrl(Element categoryElement) {
        return domain.getUrl() + "/" + categoryElement.attr("href");
    }
}
