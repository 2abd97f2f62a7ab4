package ru.brivaren.melbet.betcalculator.score;

/**
 * Football score, e.g. "2:1 (1:0)": the parts are the halves.
 */
public class FootballScore extends AbstractScore {
    public FootballScore(String score) {
        super(score);
    }
}
