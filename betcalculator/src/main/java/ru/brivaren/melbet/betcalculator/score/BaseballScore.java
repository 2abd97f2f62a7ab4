package ru.brivaren.melbet.betcalculator.score;

/**
 * Baseball score, e.g. "3:2 (1:0, 0:2, 2:0)": the parts are the innings.
 */
public class BaseballScore extends AbstractScore {
    public BaseballScore(String score) {
        super(score);
    }
}
