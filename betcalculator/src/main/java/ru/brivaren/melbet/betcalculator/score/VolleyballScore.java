package ru.brivaren.melbet.betcalculator.score;

/**
 * Volleyball score, e.g. "2:1 (25:20, 20:25, 25:23)": the parts are the sets.
 */
public class VolleyballScore extends AbstractScore {
    public VolleyballScore(String score) {
        super(score);
    }
}
