/*
 * The provider's answer to a proxy listing request: the proxies keyed by their id. An error answer
 * carries no list, which reads as an empty one.
 */
package ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.dto;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProxyList {
    private Map<String, ProxyDto> list = Collections.emptyMap();
}
