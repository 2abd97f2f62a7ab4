/*
 * One entry of the provider's proxy list, as its JSON names the fields; other fields are ignored
 * by the client's mapper.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProxyDto {
    private String host;
    private int port;
    private String user;
    private String pass;
    /**
     * "http" or "socks".
     */
    private String type;
    /**
     * Two-letter country code, e.g. "ru".
     */
    private String country;
}
