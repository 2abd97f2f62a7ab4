/*
 * Kinds of scraper; each TaskType names one of them.
 */
package ru.brivaren.melbet.scraper.common.domain;

public enum ScraperType {
    STATIC, DYNAMIC
}
