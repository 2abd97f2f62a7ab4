/*
 * Reads the sport menu of a page and returns the categories listed under the active sport. Each
 * category is a name plus an absolute link, which buildUrl makes from the domain URL held in the
 * superclass.
 */
package ru.brivaren.melbet.scraper.manager.parser.xbet;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.Category;
import ru.brivaren.melbet.scraper.manager.parser.AbstractCategoriesParser;

public class XbetCategoriesParser extends AbstractCategoriesParser {
    public XbetCategoriesParser(ParsingProperties.Domain domain) {
        super(domain);
    }

    @Override
    public Stream<Category> parse(Document document, String targetUrl) {
        // Only the first child of a .sport_menu block that has a .sportMenuActive element in it is
        // used. Every link inside its lists becomes a category named by the link's own text,
        // leaving out the text of nested tags. With no active entry the result is an empty stream.
        return document.select(".sport_menu")
                       .stream()
                       .flatMap(sm -> sm.children().stream())
                       .filter(e -> e.selectFirst(".sportMenuActive") != null)
                       .findFirst()
                       .map(categoryMenu -> categoryMenu.select("ul a")
                                                        .stream()
                                                        .map(categoryEl -> Category.builder()
                                                                                   .name(categoryEl.ownText())
                                                                                   .url(buildUrl(categoryEl))
                                                                                   .build())
                       )
                       .orElse(Stream.empty());
    }

    private String buildUrl(Element categoryElement) {
        return domain.getUrl() + "/" + categoryElement.attr("href");
    }
}
