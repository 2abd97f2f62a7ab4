package ru.brivaren.melbet.outcomedef;

/**
 * One outcome parameter as an unsigned bit field of a {@link CompositeParamCodec}. The field's code follows the
 * natural order of the parameter's values, so packed values compare as their parameters do.
 */
public abstract class ParamCodec {

    /** Width taken by codecs that share the bits the fixed-width codecs leave. */
    static final int SHARED = -1;

    /**
     * @return the bits this codec needs, or {@link #SHARED}
     */
    abstract int getBitWidth();

    /**
     * @return the value as a code below 2^width
     * @throws IllegalArgumentException when the value does not fit
     */
    abstract long encode(int width);

    abstract void decode(long code, int width);

    /**
     * Offset-binary code of a signed value: {@code value + 2^(width-1)}.
     */
    static long offsetCode(long value, int width) {
        if (width == 0 || value < -(1L << (width - 1)) || value >= (1L << (width - 1))) {
            throw new IllegalArgumentException(String.format("%d does not fit in %d bits", value, width));
        }
        return value + (1L << (width - 1));
    }

    static long offsetValue(long code, int width) {
        return code - (1L << (width - 1));
    }
}
