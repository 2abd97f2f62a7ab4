/*
 * Models an outcome made of an Rn choice and an integer age, and converts it to and from a
 * readable string and a packed long. The string form, the class name then #name(age), is produced
 * by toString and parsed by fromString with the same shape. For the long form, toLong passes an
 * enum codec and then an int codec to a CompositeParamCodec and stamps a marker into the top two
 * bits. fromLong strips that marker and decodes with codecs built in the same order. Instances are
 * immutable and created only by the parsers and the three Rn factories.
 */
package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.EnumParamCodec;
import ru.brivaren.melbet.outcomedef.IntParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;

public final class EnumWithInteger implements Outcome {
    public static final long ID = 517_183_776_047_318_788L;
    /**
     * Group 1 is the Rn name, which may contain no dot, and group 2 is the raw age text between
     * the parentheses.
     */
    private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.EnumWithInteger#([^.]+)\\(([^)]+)\\)");
    private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.EnumWithInteger#%s(%s)";


    private final Rn rn;
    private final int age;

    private EnumWithInteger(Rn rn, int age) {
        this.rn = rn;
        this.age = age;
    }

    public String getSport() {
        return "simple";
    }

    public Rn getRn() {
        return rn;
    }

    public int getAge() {
        return age;
    }

    @Override
    public String toString() {
        // For away with age 3 this produces the class name followed by #away(3).
        return String.format(PATTERN, rn, age);
    }

    public static EnumWithInteger fromString(String str) {
        final Matcher matcher = REGEX.matcher(str);
        if (matcher.matches()) {
            Rn rn = Rn.valueOf(matcher.group(1));
            // Text such as 3.5 matches the regex but makes Integer.valueOf throw
            // NumberFormatException, which passes through unwrapped.
            int age = Integer.valueOf(matcher.group(2));
            return new EnumWithInteger(rn, age);
        } else {
            throw new OutcomeDeserializationException(String.format("String %s does not match %s.", str, REGEX.pattern()));
        }
    }

    @Override
    public long getOutcomeId() {
        return ID;
    }

    @Override
    public long toLong() {
        final ParamCodec[] codecs = new ParamCodec[]{
                new EnumParamCodec<>(Rn.class).setValue(rn),
                new IntParamCodec().setValue(age),
        };
        long retVal = new CompositeParamCodec(codecs).getOrderValue();
        // clear the two top bits of the parameters value and set the highest one
        retVal = retVal & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L;
        return retVal;
    }

    public static EnumWithInteger fromLong(long val) {
        final EnumParamCodec<Rn> rn = new EnumParamCodec<>(Rn.class);
        final IntParamCodec age = new IntParamCodec();
        // The enum codec must precede the int codec, mirroring toLong, for the bits to be split
        // back into the right fields.
        final ParamCodec[] codecs = new ParamCodec[]{
                rn,
                age
        };
        new CompositeParamCodec(codecs)
                .setOrderValue(val & 0x3FFFFFFFFFFFFFFFL);
        return new EnumWithInteger(rn.getValue(), age.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof EnumWithInteger))
            return false;
        final EnumWithInteger other = (EnumWithInteger) o;
        return other.rn == rn
                && other.age == age
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                rn,
                age
        );
    }

    public static EnumWithInteger home(int age) {
        final Rn rn = Rn.home;
        return new EnumWithInteger(rn, age);
    }
    public static EnumWithInteger draw(int age) {
        final Rn rn = Rn.draw;
        return new EnumWithInteger(rn, age);
    }
    public static EnumWithInteger away(int age) {
        final Rn rn = Rn.away;
        return new EnumWithInteger(rn, age);
    }

    public static enum Rn {home, draw, away}
}
