/*
 * Models an outcome made of one of three Rn choices plus a double, and converts it both ways
 * between a readable string and a packed long. toString and fromString share one class-qualified
 * text form, so text written by one is read back by the other. toLong feeds an enum codec and then
 * a semi-int codec to a CompositeParamCodec and marks the result in its top bits. fromLong
 * rebuilds the codecs in that same order and decodes the masked value. Instances are immutable and
 * are made only through the parse methods or the home, draw and away factories.
 */
package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.EnumParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;
import ru.brivaren.melbet.outcomedef.SemiIntParamCodec;

public final class EnumWithDouble implements Outcome {
    public static final long ID = 1_015_987_013_240_401L;
    /**
     * Group 1 captures the Rn name, which may contain no dot, and group 2 captures everything
     * inside the parentheses up to the first closing one.
     */
    private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.EnumWithDouble#([^.]+)\\(([^)]+)\\)");
    private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.EnumWithDouble#%s(%s)";


    private final Rn rn;
    private final double value;

    private EnumWithDouble(Rn rn, double value) {
        this.rn = rn;
        this.value = value;
    }

    public String getSport() {
        return "simple";
    }

    public Rn getRn() {
        return rn;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For home with 1.5 this yields the class name followed by #home(1.5), which fromString
        // parses back to an equal instance.
        return String.format(PATTERN, rn, value);
    }

    public static EnumWithDouble fromString(String str) {
        final Matcher matcher = REGEX.matcher(str);
        if (matcher.matches()) {
            // Rn.valueOf throws IllegalArgumentException for any name other than home, draw or
            // away, and Double.valueOf throws NumberFormatException for non-numeric text; neither
            // is wrapped in OutcomeDeserializationException.
            Rn rn = Rn.valueOf(matcher.group(1));
            double value = Double.valueOf(matcher.group(2));
            return new EnumWithDouble(rn, value);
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
                new SemiIntParamCodec().setValue(value),
        };
        long retVal = new CompositeParamCodec(codecs).getOrderValue();
        // clear the two top bits of the parameters value and set the highest one
        retVal = retVal & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L;
        return retVal;
    }

    public static EnumWithDouble fromLong(long val) {
        final EnumParamCodec<Rn> rn = new EnumParamCodec<>(Rn.class);
        final SemiIntParamCodec value = new SemiIntParamCodec();
        // The order here must match toLong, or each codec would decode bits that belong to the
        // other field.
        final ParamCodec[] codecs = new ParamCodec[]{
                rn,
                value
        };
        new CompositeParamCodec(codecs)
                .setOrderValue(val & 0x3FFFFFFFFFFFFFFFL);
        return new EnumWithDouble(rn.getValue(), value.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof EnumWithDouble))
            return false;
        final EnumWithDouble other = (EnumWithDouble) o;
        return other.rn == rn
                && other.value == value
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                rn,
                value
        );
    }

    public static EnumWithDouble home(double value) {
        final Rn rn = Rn.home;
        return new EnumWithDouble(rn, value);
    }
    public static EnumWithDouble draw(double value) {
        final Rn rn = Rn.draw;
        return new EnumWithDouble(rn, value);
    }
    public static EnumWithDouble away(double value) {
        final Rn rn = Rn.away;
        return new EnumWithDouble(rn, value);
    }

    public static enum Rn {home, draw, away}
}
