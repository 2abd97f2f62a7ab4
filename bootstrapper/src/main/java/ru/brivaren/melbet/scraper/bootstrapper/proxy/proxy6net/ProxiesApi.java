/*
 * Retrofit definition of the proxy listing request, resolved relative to the client's key-specific
 * base URL.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.dto.ProxyList;

public interface ProxiesApi {

    @GET("getproxy")
    Call<ProxyList> getProxies();

}
