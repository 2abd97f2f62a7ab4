package ru.brivaren.melbet.outcomedef;

/**
 * Packs the parameters of an outcome into the low 62 bits of a long, the first parameter in the highest bits.
 * Enums take the bits their constant count needs, booleans one bit; integer and decimal parameters share the rest
 * of the 62 bits equally (BigData: 4 one-bit enums + 2 booleans leave 14 bits to each of 2 ints and 2 decimals), each
 * stored offset-binary. So the packed values, compared unsigned, follow the parameters' natural order, parameter by
 * parameter. A value that does not fit its bits is an {@link IllegalArgumentException}.
 */
public class CompositeParamCodec {
    static final int BITS = 62;

    private final ParamCodec[] codecs;
    private final int[] widths;

    public CompositeParamCodec(ParamCodec... codecs) {
        this.codecs = codecs;
        this.widths = new int[codecs.length];
        int fixed = 0;
        int shared = 0;
        for (ParamCodec codec : codecs) {
            if (codec.getBitWidth() == ParamCodec.SHARED) {
                shared++;
            } else {
                fixed += codec.getBitWidth();
            }
        }
        if (fixed > BITS) {
            throw new IllegalArgumentException(String.format("Parameters need %d bits, more than %d", fixed, BITS));
        }
        for (int i = 0; i < codecs.length; i++) {
            int width = codecs[i].getBitWidth();
            widths[i] = width == ParamCodec.SHARED ? (BITS - fixed) / shared : width;
        }
    }

    public long getOrderValue() {
        long result = 0;
        for (int i = 0; i < codecs.length; i++) {
            result = result << widths[i] | codecs[i].encode(widths[i]);
        }
        return result;
    }

    public void setOrderValue(long value) {
        for (int i = codecs.length - 1; i >= 0; i--) {
            codecs[i].decode(value & ((1L << widths[i]) - 1), widths[i]);
            value >>>= widths[i];
        }
    }
}
