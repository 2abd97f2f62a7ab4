package ru.brivaren.melbet.domain.pageobjects;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class ParsedCategory {
    //full URL of the category page
    String url;
    //Козырная карта -> КНР
    List<String> name;
    //1, X, 2...
    List<String> showcaseOddsNames;
}
