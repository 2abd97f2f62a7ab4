/*
 * Fetches the current proxy list; I/O failures surface as IOException.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy;

import java.io.IOException;
import java.util.List;

public interface ProxyGetter {

    List<Proxy> getProxies() throws IOException;

}
