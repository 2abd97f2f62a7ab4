package ru.brivaren.melbet.betcalculator.score;

/**
 * Tennis score, e.g. "1:0 (6:4, 3:2) (15:30)": sets won, then the games of each set as parts.
 */
public class TennisScore extends AbstractScore {
    public TennisScore(String score) {
        super(score);
    }
}
