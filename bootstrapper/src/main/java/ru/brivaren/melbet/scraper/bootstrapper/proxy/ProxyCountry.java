/*
 * Countries a proxy can belong to, matched against configured proxy preferences.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy;

public enum ProxyCountry {
    CANADA, RUSSIA, ESTONIA, GERMANY

}
