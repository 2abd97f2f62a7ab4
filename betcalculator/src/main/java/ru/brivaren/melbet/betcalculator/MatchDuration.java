package ru.brivaren.melbet.betcalculator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Match clock as a site shows it: the played time (e.g. "67:00"), extra time added to it (e.g. "+3"),
 * or the half-time break. Nothing is shown before the match starts.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MatchDuration {
    String time;
    String additionalTime;
    boolean halfTime;

    public static MatchDuration emptyDuration() {
        return new MatchDuration(null, null, false);
    }

    public static MatchDuration halfTime() {
        return new MatchDuration(null, null, true);
    }

    public static MatchDuration time(String time) {
        return new MatchDuration(time, null, false);
    }

    public static MatchDuration additionalTime(String time, String additionalTime) {
        return new MatchDuration(time, additionalTime, false);
    }
}
