/*
 * The scraper kinds a TaskType can be tied to: STATIC or DYNAMIC.
 */
package ru.brivaren.melbet.scraper.manager.domain;

public enum ScraperType {

    STATIC, DYNAMIC

}
