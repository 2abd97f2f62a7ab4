/*
 * Exposes the proxy source as a bean, choosing the Proxy6Net client as the ProxyGetter
 * implementation.
 */
package ru.brivaren.melbet.scraper.bootstrapper.configuration.scheduling;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyGetter;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.proxy6net.Proxy6NetClient;

@RequiredArgsConstructor
@Configuration
public class ProxyGetterConfiguration {

  @Bean
  ProxyGetter getProxyGetter(
      @Autowired
          ScraperTaskProperties scraperTaskProperties
  ) {
    // The key comes from the bound ScraperTaskProperties, whose @NotBlank check rejects a blank
    // key before this bean is created.
    return new Proxy6NetClient(scraperTaskProperties.getProxyProviderConfig().getProxy6netEndpoint(),
        scraperTaskProperties.getProxyProviderConfig().getProxy6netApiKey());
  }
}
