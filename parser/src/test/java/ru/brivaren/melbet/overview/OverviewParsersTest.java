/*
 * Feeds saved pages from the /overview/ test resources through the Marathon and Xbet overview and
 * categories parsers and checks the events and categories they give. Each parser gets a Domain
 * from the domain helper, and that domain's url is the prefix of every expected absolute url. The
 * fixed NOW makes dates resolve the same way on every run.
 */
package ru.brivaren.melbet.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.FootballScore;
import ru.brivaren.melbet.overview.marathon.MarathonCategoriesParser;
import ru.brivaren.melbet.overview.marathon.MarathonDateParser;
import ru.brivaren.melbet.overview.marathon.MarathonOverviewParser;
import ru.brivaren.melbet.overview.pageobjects.Category;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.overview.xbet.XbetCategoriesParser;
import ru.brivaren.melbet.overview.xbet.XbetOverviewParser;

class OverviewParsersTest {

    /**
     * A fixed reference time handed to the parsers and the date parser, so results do not depend
     * on the day the tests run.
     */
    private static final LocalDateTime NOW = LocalDateTime.of(2021, 6, 1, 12, 0);
    /**
     * A redirect target used to check that a redirect to this page yields no events and no
     * categories.
     */
    private static final String LIVE_POPULAR = "https://mbet.test/su/live/popular.htm";

    @Test
    void marathonOverviewGivesEventsOfRequestedSport() throws Exception {
        MarathonOverviewParser parser = new MarathonOverviewParser(domain("https://mbet.test", "/su/live/"), NOW);
        Document page = page("marathon-overview.html");

        // Null is passed as the redirect url and "football" as the sport; two events are expected,
        // the live one first.
        List<ParsedEvent> events = parser.parse(page, null, "football").collect(Collectors.toList());

        assertThat(events).hasSize(2);
        ParsedEvent live = events.get(0);
        assertThat(live.getId()).isEqualTo("/su/live/111");
        assertThat(live.getUrl()).isEqualTo("https://mbet.test/su/live/111");
        assertThat(live.getName()).isEqualTo("Home FC - Away FC");
        // containsExactly also checks order, so the odds map must keep the page's column order.
        // The live event has a score and a match time but no start time.
        assertThat(live.getShowcaseOdds()).containsExactly(entry("1", 1.85), entry("X", 3.4), entry("Hcp1(-1.5)", 2.6));
        assertThat(live.getScore()).isInstanceOf(FootballScore.class);
        assertThat(live.getScore().getHome()).isEqualTo(2);
        assertThat(live.getScore().getAway()).isEqualTo(1);
        assertThat(live.getScore().getParts()).containsExactly("1:0");
        assertThat(live.getMatchTime()).isEqualTo(MatchDuration.time("67:00"));
        assertThat(live.getStartDateTime()).isNull();

        // The prematch event is the reverse: it has a start date parsed against NOW, no score and
        // an empty match duration.
        ParsedEvent prematch = events.get(1);
        assertThat(prematch.getId()).isEqualTo("/su/betting/222");
        assertThat(prematch.getUrl()).isEqualTo("https://mbet.test/su/betting/222");
        // a cell without a price, and a header without a cell, count as 1.0
        assertThat(prematch.getShowcaseOdds()).containsExactly(entry("1", 2.2), entry("X", 1.0), entry("Hcp1", 1.0));
        assertThat(prematch.getStartDateTime()).isEqualTo(LocalDateTime.of(2021, 6, 18, 19, 45));
        assertThat(prematch.getScore()).isNull();
        assertThat(prematch.getMatchTime()).isEqualTo(MatchDuration.emptyDuration());

        // The same page with LIVE_POPULAR as the redirect gives nothing, even for the requested
        // sport.
        assertThat(parser.parse(page("marathon-overview.html"), LIVE_POPULAR, "football")).isEmpty();
        // a two-digit year is this century's
        assertThat(new MarathonDateParser().apply("15 Jan 17 16:35", NOW)).isEqualTo(LocalDateTime.of(2017, 1, 15, 16, 35));
    }

    @Test
    void xbetOverviewGivesEventsOfEveryCategory() throws Exception {
        // The expected ids come from two category blocks, England first, in page order.
        XbetOverviewParser parser = new XbetOverviewParser(domain("https://xbet.test", "/live/"), NOW);

        List<ParsedEvent> events = parser.parse(page("xbet-overview.html"), null, "football")
                .collect(Collectors.toList());

        // Ids stay the raw relative hrefs, while urls add the domain url and a slash.
        assertThat(events).extracting(ParsedEvent::getId).containsExactly(
                "line/Football/1-England/11-Home-FC-Away-FC/", "line/Football/1-England/12-No-Odds/",
                "line/Football/2-Spain/22-Third-Fourth/");
        assertThat(events).extracting(ParsedEvent::getUrl).containsExactly(
                "https://xbet.test/line/Football/1-England/11-Home-FC-Away-FC/",
                "https://xbet.test/line/Football/1-England/12-No-Odds/",
                "https://xbet.test/line/Football/2-Spain/22-Third-Fourth/");
        assertThat(events).extracting(ParsedEvent::getName).containsExactly("Home FC - Away FC", "No - Odds", "Third - Fourth");
        // A plain three-column row keeps one key per header, in column order.
        assertThat(events.get(0).getShowcaseOdds()).containsExactly(entry("1", 2.1), entry("X", 3.3), entry("2", 3.6));
        // a row without price cells has no odds
        assertThat(events.get(1).getShowcaseOdds()).isEmpty();
        // the handicap cell gives its line to the prices beside it
        assertThat(events.get(2).getShowcaseOdds()).containsExactly(entry("Hcp1(-1.5)", 1.7), entry("Hcp2(+1.5)", 2.1));
    }

    @Test
    void categoriesParsersGiveAbsoluteUrls() throws Exception {
        // Marathon category ids keep the relative path, and each expected url is the domain url
        // followed directly by the id.
        List<Category> marathon = new MarathonCategoriesParser(domain("https://mbet.test", "/su/live/"))
                .parse(page("marathon-categories.html"), null).collect(Collectors.toList());
        assertThat(marathon).extracting(Category::getId, Category::getUrl, Category::getName).containsExactly(
                tuple("/su/betting/Football/England",
                        "https://mbet.test/su/betting/Football/England", "England"),
                tuple("/su/betting/Football/Spain",
                        "https://mbet.test/su/betting/Football/Spain", "Spain"));
        // With LIVE_POPULAR as the redirect, the categories parser also gives nothing.
        assertThat(new MarathonCategoriesParser(domain("https://mbet.test", "/su/live/"))
                .parse(page("marathon-categories.html"), LIVE_POPULAR)).isEmpty();

        List<Category> xbet = new XbetCategoriesParser(domain("https://xbet.test", "/live/"))
                .parse(page("xbet-categories.html"), null).collect(Collectors.toList());
        // only the active sport's categories
        assertThat(xbet).extracting(Category::getUrl, Category::getName).containsExactly(
                tuple("https://xbet.test/line/Football/1-England/", "England"),
                tuple("https://xbet.test/line/Football/2-Spain/", "Spain"));
    }

    /**
     * Builds a Domain with only the url and the live path set, which is all these parsers are
     * given.
     */
    private static Domain domain(String url, String livePath) {
        Domain domain = new Domain();
        domain.setUrl(url);
        domain.setLivePath(livePath);
        return domain;
    }

    /**
     * Loads a fixture from the classpath under /overview/ and parses it as UTF-8. A missing
     * resource makes getResource return null, so toURI throws a NullPointerException.
     */
    private static Document page(String name) throws IOException, URISyntaxException {
        return Jsoup.parse(new File(OverviewParsersTest.class.getResource("/overview/" + name).toURI()), "UTF-8");
    }
}
