/*
 * Runs the provider client against an in-process HTTP server that imitates the proxy listing API.
 * The stub looks at the path after /api: "/key/getproxy" returns a two-entry list,
 * "/broken/getproxy" returns status 500, and any other path returns an error body with status 200.
 * The tests check how entries map to Proxy values and that both kinds of failure give an empty
 * list.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.brivaren.melbet.scraper.bootstrapper.proxy.Proxy;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyCountry;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxySource;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyType;

class Proxy6NetClientTest {

    /**
     * Ports arrive as strings, and each entry carries an id the DTO does not declare; the client
     * must still map "socks" to SOCKS5, "de" to GERMANY and the unknown "us" to a null country.
     */
    private static final String LIST = "{\"status\":\"yes\",\"list_count\":2,\"list\":{"
            + "\"7\":{\"id\":\"7\",\"host\":\"10.0.0.7\",\"port\":\"8000\",\"user\":\"u7\",\"pass\":\"p7\",\"type\":\"socks\",\"country\":\"de\"},"
            + "\"8\":{\"id\":\"8\",\"host\":\"10.0.0.8\",\"port\":\"8001\",\"user\":\"u8\",\"pass\":\"p8\",\"type\":\"http\",\"country\":\"us\"}}}";
    /**
     * Error body with no list, so the DTO's default empty map applies.
     */
    private static final String ERROR = "{\"status\":\"no\",\"error_id\":100,\"error\":\"Error key\"}";

    private HttpServer server;
    private String endpoint;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when building the
        // endpoint.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api", exchange -> {
            final String path = exchange.getRequestURI().getPath().substring("/api".length());
            // Only the "broken" key gets a failing status; every other key except "key" still gets
            // status 200, but with the error body.
            final int status = path.equals("/broken/getproxy") ? 500 : 200;
            final byte[] body = (path.equals("/key/getproxy") ? LIST : ERROR).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        endpoint = "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void readsProxiesFromEndpointWithKey() throws IOException {
        final List<Proxy> proxies = new Proxy6NetClient(endpoint, "key").getProxies();

        // Order is not checked, because the list arrives as a JSON object keyed by id.
        assertThat(proxies).containsExactlyInAnyOrder(
                new Proxy(ProxyType.SOCKS5, ProxyCountry.GERMANY, ProxySource.PROXY6_NET, "10.0.0.7", 8000, "u7", "p7"),
                new Proxy(ProxyType.HTTP, null, ProxySource.PROXY6_NET, "10.0.0.8", 8001, "u8", "p8"));
    }

    @Test
    void errorAnswersGiveNoProxies() throws IOException {
        assertThat(new Proxy6NetClient(endpoint, "other").getProxies()).isEmpty();
        // The first call covers an error body with status 200; the second covers status 500.
        assertThat(new Proxy6NetClient(endpoint, "broken").getProxies()).isEmpty();
    }
}
