package ru.brivaren.melbet.betcalculator.score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * Score read from the text a site shows: the match score first, then parts in parentheses, e.g.
 * "2:1 (1:0, 1:1)". The first parentheses hold the score of each part of the match (half, quarter,
 * period, inning or set); parts that are empty or not a "home:away" pair are left out. Text without a
 * leading "home:away" pair scores 0:0.
 */
@Getter
public abstract class AbstractScore {
    private static final Pattern MAIN = Pattern.compile("^\\s*(\\d+)\\s*:\\s*(\\d+)");
    private static final Pattern PART = Pattern.compile("\\s*\\d+\\s*:\\s*\\d+\\s*");
    private static final Pattern BRACKETS = Pattern.compile("\\(([^()]*)\\)");

    private final int home;
    private final int away;
    private final List<String> parts;

    protected AbstractScore(String score) {
        String text = score == null ? "" : score;
        Matcher main = MAIN.matcher(text);
        boolean found = main.find();
        home = found ? Integer.parseInt(main.group(1)) : 0;
        away = found ? Integer.parseInt(main.group(2)) : 0;
        List<String> brackets = brackets(text);
        List<String> list = new ArrayList<>();
        if (!brackets.isEmpty()) {
            for (String part : brackets.get(0).split(",")) {
                if (PART.matcher(part).matches()) {
                    list.add(part.replaceAll("\\s", ""));
                }
            }
        }
        parts = Collections.unmodifiableList(list);
    }

    /**
     * Contents of each pair of parentheses, in order.
     */
    static List<String> brackets(String text) {
        List<String> result = new ArrayList<>();
        Matcher m = BRACKETS.matcher(text == null ? "" : text);
        while (m.find()) {
            result.add(m.group(1).trim());
        }
        return result;
    }
}
