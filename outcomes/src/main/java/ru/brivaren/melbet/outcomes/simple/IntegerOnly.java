/*
 * Models an outcome with a single integer age and converts it between a readable string and a
 * packed long. toString writes the class name followed by #age(n), and fromString accepts only
 * that literal age label. toLong encodes the age through a one-element CompositeParamCodec and
 * marks the top bits. fromLong masks those bits away before decoding.
 */
package ru.brivaren.melbet.outcomes.simple;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brivaren.melbet.outcomedef.CompositeParamCodec;
import ru.brivaren.melbet.outcomedef.IntParamCodec;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeDeserializationException;
import ru.brivaren.melbet.outcomedef.ParamCodec;

public final class IntegerOnly implements Outcome {
    public static final long ID = -2_995_034_374_397_211_169L;
    /**
     * Unlike the enum outcomes, the label age is fixed in the pattern, so group 1 is the number
     * itself.
     */
    private static final Pattern REGEX = Pattern.compile("ru.brivaren.melbet.outcomes.simple.IntegerOnly#age\\(([^)]+)\\)");
    private static final String PATTERN = "ru.brivaren.melbet.outcomes.simple.IntegerOnly#age(%s)";


    private final int age;

    private IntegerOnly(int age) {
        this.age = age;
    }

    public String getSport() {
        return "simple";
    }

    public int getAge() {
        return age;
    }

    @Override
    public String toString() {
        // For age 7 this produces the class name followed by #age(7), which fromString reads back
        // as an equal instance.
        return String.format(PATTERN, age);
    }

    public static IntegerOnly fromString(String str) {
        final Matcher matcher = REGEX.matcher(str);
        if (matcher.matches()) {
            // Non-integer text between the parentheses makes Integer.valueOf throw
            // NumberFormatException rather than OutcomeDeserializationException.
            int age = Integer.valueOf(matcher.group(1));
            return new IntegerOnly(age);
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
                new IntParamCodec().setValue(age),
        };
        long retVal = new CompositeParamCodec(codecs).getOrderValue();
        // clear the two top bits of the parameters value and set the highest one
        retVal = retVal & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L;
        return retVal;
    }

    public static IntegerOnly fromLong(long val) {
        final IntParamCodec age = new IntParamCodec();
        final ParamCodec[] codecs = new ParamCodec[]{
                age
        };
        // Clearing the top two bits undoes the marker from toLong before the age is decoded.
        new CompositeParamCodec(codecs)
                .setOrderValue(val & 0x3FFFFFFFFFFFFFFFL);
        return new IntegerOnly(age.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IntegerOnly))
            return false;
        final IntegerOnly other = (IntegerOnly) o;
        return other.age == age
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                age
        );
    }

    public static IntegerOnly age(int age) {
        return new IntegerOnly(age);
    }
}
