package ru.brivaren.melbet.betcalculator.score;

/**
 * Basketball score, e.g. "80:75 (20:18, 22:19, 18:20, 20:18)": the parts are the quarters.
 */
public class BasketballScore extends AbstractScore {
    public BasketballScore(String score) {
        super(score);
    }
}
