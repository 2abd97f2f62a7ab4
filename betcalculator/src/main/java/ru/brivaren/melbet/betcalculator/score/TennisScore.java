package ru.brivaren.melbet.betcalculator.score;

import java.util.List;

import lombok.Getter;

/**
 * Tennis score, e.g. "1:0 (6:4, 3:2) (15:30)": sets won, then the games of each set as parts, then
 * the points of the current game, if shown.
 */
@Getter
public class TennisScore extends AbstractScore {
    private final String gamePoints;

    public TennisScore(String score) {
        super(score);
        List<String> brackets = brackets(score);
        gamePoints = brackets.size() > 1 ? brackets.get(1) : null;
    }
}
