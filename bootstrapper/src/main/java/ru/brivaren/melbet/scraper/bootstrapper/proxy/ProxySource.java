/*
 * Identifies which provider a proxy was obtained from; one source exists.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy;

public enum ProxySource {

    PROXY6_NET

}
