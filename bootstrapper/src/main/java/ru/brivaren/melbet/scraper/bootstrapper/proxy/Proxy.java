/*
 * One proxy as the application uses it: protocol, country, the provider it came from, and the
 * host, port and credentials to connect with. The country is null when the provider's code is
 * unknown.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy;

import lombok.Value;

@Value
public class Proxy {
    ProxyType type;
    ProxyCountry country;
    ProxySource source;
    String host;
    int port;
    String user;
    String password;
}
