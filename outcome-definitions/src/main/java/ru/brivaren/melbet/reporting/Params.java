package ru.brivaren.melbet.reporting;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"domain", "parserPackage", "resource"})}))
public class Params {
    private String domain;
    private String parserPackage;
    private String resource;
}
