/*
 * Task types, each tied to a scraper kind and to the type it generates next, forming chains such
 * as PRE_CATEGORIES to PRE_OVERVIEW to PRE_DETAIL that end at null.
 */
package ru.brivaren.melbet.scraper.manager.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum TaskType {

    PRE_DETAIL(ScraperType.STATIC, null),
    PRE_OVERVIEW(ScraperType.STATIC, PRE_DETAIL),
    PRE_CATEGORIES(ScraperType.STATIC, PRE_OVERVIEW),

    LIVE_DETAIL(ScraperType.DYNAMIC, null),
    LIVE_OVERVIEW(ScraperType.DYNAMIC, LIVE_DETAIL);

    @Getter
    private final ScraperType scraperType;

    @Getter
    private final TaskType generatedType;

}
