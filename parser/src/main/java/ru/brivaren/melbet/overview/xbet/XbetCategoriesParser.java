/*
 * Reads the categories of the active sport from a page. It looks through the children of each
 * .sport_menu element for the first one containing a .sportMenuActive element, then turns every
 * link in that child's lists into a Category named by the link's own text, with an absolute URL
 * built from the domain.
 */
package ru.brivaren.melbet.overview.xbet;

import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.brivaren.melbet.overview.AbstractCategoriesParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;

public class XbetCategoriesParser extends AbstractCategoriesParser {
    public XbetCategoriesParser(Domain domain) {
        super(domain);
    }

    @Override
    public Stream<Category> parse(Document document, String targetUrl) {
        // If no child holds an active marker, the result is an empty stream rather than an error;
        // later matching children are ignored.
        return document.select(".sport_menu").stream()
               .flatMap(sm -> sm.children().stream())
               .filter(e -> e.selectFirst(".sportMenuActive") != null)
               .findFirst()
               .map(cm -> cm.select("ul a").stream().map(ce ->
                                    Category.builder()
                                            .name(ce.ownText())
                                            .url(buildUrl(ce)).build()))
               .orElse(Stream.empty());
    }

    /**
     * Joins the domain URL and the href with a slash, e.g. base URL "base" and href "line/1" give
     * "base/line/1".
     */
    private String buildUrl(Element el) {
        return getDomain().getUrl() + "/" + el.attr("href");
    }
}
