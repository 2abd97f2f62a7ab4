package ru.brivaren.melbet.outcomedef;

/**
 * Decimal parameter in steps of 0.5: twice the value as an integer in an equal share of the free bits, offset-binary.
 * A value that is no multiple of 0.5 is an {@link IllegalArgumentException}.
 */
public class SemiIntParamCodec extends ParamCodec {
    private double value;

    public SemiIntParamCodec setValue(double value) {
        this.value = value;
        return this;
    }

    public double getValue() {
        return value;
    }

    @Override
    int getBitWidth() {
        return SHARED;
    }

    @Override
    long encode(int width) {
        final double doubled = value * 2;
        if (Double.isInfinite(doubled) || Math.rint(doubled) != doubled) {
            throw new IllegalArgumentException(value + " is no multiple of 0.5");
        }
        return offsetCode((long) doubled, width);
    }

    @Override
    void decode(long code, int width) {
        value = offsetValue(code, width) / 2.0;
    }
}
