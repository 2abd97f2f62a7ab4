/*
 * Fetches the account's proxies from the provider's HTTP API and turns them into Proxy objects.
 * The constructor builds a Retrofit client whose base URL embeds the API key, so each request path
 * is resolved beneath it. getProxies makes one blocking call and hands every returned entry to
 * convert, which maps the provider's type string and country code onto the local enums. A failed
 * or empty response yields an empty list rather than an exception, while network errors surface as
 * IOException.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.brivaren.melbet.scraper.bootstrapper.proxy.Proxy;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyCountry;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyGetter;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxySource;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyType;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.dto.ProxyDto;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.dto.ProxyList;

@Slf4j
public class Proxy6NetClient implements ProxyGetter {
    /**
     * Maps provider country codes to local enums; a code missing here leaves the proxy's country
     * null.
     */
    private static final Map<String, ProxyCountry> COUNTRY_MAP = Map.of(
            "ca", ProxyCountry.CANADA,
            "ru", ProxyCountry.RUSSIA,
            "ee", ProxyCountry.ESTONIA,
            "de", ProxyCountry.GERMANY
    );
    private final ProxiesApi api;

    public Proxy6NetClient(final String apiKey) {
        this("https://proxy6.net/api", apiKey);
    }

    public Proxy6NetClient(final String endpoint, final String apiKey) {
        if (apiKey == null) {
            throw new IllegalArgumentException("apiKey cannot be null");
        }
        // Unknown response fields are ignored instead of failing deserialization.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Retrofit requires the trailing slash on a base URL; with endpoint "e" and key "k" the
        // listing call goes to e/k/getproxy.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/%s/", endpoint, apiKey))
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build();
        api = retrofit.create(ProxiesApi.class);
    }

    @Override
    public List<Proxy> getProxies() throws IOException {
        Response<ProxyList> response = api.getProxies().execute();
        // Only the map's values are converted; its keys are dropped.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().getList().values().stream()
                    .map(Proxy6NetClient::convert)
                    .collect(Collectors.toUnmodifiableList());
        }
        return Collections.emptyList();
    }

    private static Proxy convert(final ProxyDto item) {
        final ProxyType type = "socks".equals(item.getType()) ? ProxyType.SOCKS5 : ProxyType.HTTP;
        final ProxyCountry country = COUNTRY_MAP.get(item.getCountry());
        if (country == null) {
            log.error("Could not find ProxyCountry enum for country code: {}", item.getCountry());
        }
        return new Proxy(type, country, ProxySource.PROXY6_NET,
                item.getHost(), item.getPort(),
                item.getUser(), item.getPass());
    }

}
