/*
 * Lombok supplies accessors and an all-fields constructor for one site: domain, parser package and
 * test resource path.
 */
package ru.brivaren.melbet.reporting;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class Params {
    private String domain;
    private String parserPackage;
    private String resource;
}
