/*
 * Task kinds, each tied to the scraper kind that runs it and to the task kind it generates; the
 * detail kinds generate none.
 */
package ru.brivaren.melbet.scraper.common.domain;

public enum TaskType {
    /**
     * A constant used as a generated type must be declared above its user, or compilation fails
     * with an illegal forward reference.
     */
    PRE_DETAIL(ScraperType.STATIC, null),
    PRE_OVERVIEW(ScraperType.STATIC, PRE_DETAIL),
    PRE_CATEGORIES(ScraperType.STATIC, PRE_OVERVIEW),
    LIVE_DETAIL(ScraperType.DYNAMIC, null),
    LIVE_OVERVIEW(ScraperType.DYNAMIC, LIVE_DETAIL);

    private final ScraperType scraperType;
    private final TaskType generatedType;

    public ScraperType getScraperType() {
        return scraperType;
    }

    public TaskType getGeneratedType() {
        return generatedType;
    }

    TaskType(ScraperType scraperType, TaskType generatedType) {
        this.scraperType = scraperType;
        this.generatedType = generatedType;
    }
}
