/*
 * Proxy protocols; provider type "socks" maps to SOCKS5, everything else HTTP.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy;

public enum ProxyType {
    SOCKS5, HTTP
}
