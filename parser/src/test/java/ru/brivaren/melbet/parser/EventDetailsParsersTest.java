package ru.brivaren.melbet.parser;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import ru.brivaren.melbet.overview.meta.MarathonParserMeta;
import ru.brivaren.melbet.overview.meta.ParserMeta;
import ru.brivaren.melbet.overview.meta.XbetParserMeta;

/**
 * Runs every event page fixture through the details parser of its site and sport.
 * <p>
 * Fixtures live in {@code <site>/<sport>/<game>/}: {@code site} is {@code mSite} (Marathon) or {@code xSite} (Xbet),
 * {@code sport} is the sport id the parser metas use. A game folder holds one {@code .html} page and one file whose
 * name contains {@code yaml}, with:
 * <ul>
 * <li>{@code odds}: the exact odds map expected, outcome string form to price;</li>
 * <li>{@code redirectedUrl} (optional): the url the page was redirected to;</li>
 * <li>any other field of {@link ParsedEventDetails} as Jackson writes it ({@code status}, {@code homeTeam},
 * {@code matchTime}, {@code score}, ...); only the fields listed are compared.</li>
 * </ul>
 */
class EventDetailsParsersTest {

    private static final Map<String, ParserMeta> SITES = Map.of(
            "mSite", new MarathonParserMeta(),
            "xSite", new XbetParserMeta());
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Comparator<JsonNode> SAME_VALUE = (a, b) -> a.equals(b)
            || a.isNumber() && b.isNumber() && Double.compare(a.doubleValue(), b.doubleValue()) == 0 ? 0 : 1;

    static Stream<Arguments> games() throws IOException, URISyntaxException {
        Stream.Builder<Arguments> games = Stream.builder();
        for (String site : SITES.keySet()) {
            Path siteDir = Paths.get(Objects.requireNonNull(EventDetailsParsersTest.class.getResource("/" + site)).toURI());
            for (Path sportDir : list(siteDir)) {
                for (Path gameDir : list(sportDir)) {
                    games.add(Arguments.of(site, sportDir.getFileName().toString(),
                            gameDir.getFileName().toString(), gameDir));
                }
            }
        }
        return games.build();
    }

    @ParameterizedTest(name = "{0}/{1}/{2}")
    @MethodSource("games")
    void parsesEventPage(String site, String sport, String game, Path gameDir) throws IOException {
        JsonNode expected = YAML.readTree(file(gameDir, "yaml").toFile());
        Document document = Jsoup.parse(file(gameDir, ".html").toFile(), "UTF-8");
        String redirectedUrl = expected.path("redirectedUrl").asText(null);

        ParsedEventDetails details = SITES.get(site).getDetailsParser(sport).parse(document, redirectedUrl);

        Map<String, Double> odds = details.getOdds().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue));
        assertThat(odds).as("odds").isEqualTo(
                YAML.convertValue(expected.path("odds"), new TypeReference<Map<String, Double>>() { }));
        JsonNode actual = JSON.valueToTree(details);
        for (Iterator<String> names = expected.fieldNames(); names.hasNext(); ) {
            String name = names.next();
            if (!"odds".equals(name) && !"redirectedUrl".equals(name)) {
                assertThat(expected.get(name).equals(SAME_VALUE, actual.path(name)))
                        .withFailMessage("%s: expected %s but was %s", name, expected.get(name), actual.path(name))
                        .isTrue();
            }
        }
    }

    private static Iterable<Path> list(Path dir) throws IOException {
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
    }

    private static Path file(Path dir, String namePart) throws IOException {
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.filter(p -> p.getFileName().toString().contains(namePart)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no " + namePart + " file in " + dir));
        }
    }
}
