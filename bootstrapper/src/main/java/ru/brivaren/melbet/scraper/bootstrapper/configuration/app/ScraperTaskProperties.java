/*
 * Binds the scraper.task configuration tree into nested groups: scheduling delays, two task lists,
 * proxy preferences and proxy provider settings. Because the class is @Validated, Spring Boot
 * checks the constraints when it binds the values, and startup fails if a required value is blank
 * or missing.
 */
package ru.brivaren.melbet.scraper.bootstrapper.configuration.app;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyCountry;
import ru.brivaren.melbet.scraper.common.domain.Task;

@Setter
@Getter
@Validated
@ConfigurationProperties("scraper.task")
public class ScraperTaskProperties {

  /**
   * Initial delay of the scheduled tasks.
   */
  @NotBlank
  private String initialDelay;

  @NotNull
  private TaskGroup single;

  @NotNull
  private TaskGroup monitoring;

  @NotNull
  private BringOrder bringOrder;

  @NotNull
  private List<ProxyPreference> proxyPreferences;

  @NotNull
  private ProxyProviderConfig proxyProviderConfig;

  @Getter
  @Setter
  public static class TaskGroup {

    @NotBlank
    private String fixedDelay;

    @NotNull
    private List<@Valid Task> list;
  }

  @Getter
  @Setter
  public static class BringOrder {

    @NotBlank
    private String fixedDelay;
  }

  @Getter
  @Setter
  public static class ProxyPreference {

    @NotBlank
    private String urlPrefix;

    private List<@Valid ProxyCountry> countries;
  }

  @Getter
  @Setter
  public static class ProxyProviderConfig {
    /**
     * Api key of "Proxy6Net" service proxy provider.
     */
    @NotBlank
    private String proxy6netApiKey;
    /**
     * Base URL of the "Proxy6Net" API, without the trailing slash.
     */
    @NotBlank
    private String proxy6netEndpoint = "https://proxy6.net/api";
    /**
     * Delay between getting new proxies from provider.
     */
    @NotBlank
    private String fixedDelay;
  }
}
