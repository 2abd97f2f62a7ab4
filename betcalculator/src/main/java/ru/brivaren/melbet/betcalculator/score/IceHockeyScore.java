package ru.brivaren.melbet.betcalculator.score;

/**
 * Ice hockey score, e.g. "3:2 (1:0, 1:1, 1:1)": the parts are the periods.
 */
public class IceHockeyScore extends AbstractScore {
    public IceHockeyScore(String score) {
        super(score);
    }
}
