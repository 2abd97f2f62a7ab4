/*
 * Holds one boolean for CompositeParamCodec, which reads its fixed width, packs it with encode and
 * restores it through decode.
 */
package ru.brivaren.melbet.outcomedef;

/**
 * Boolean parameter: one bit, false before true.
 */
public class BitParamCodec extends ParamCodec {
    private boolean value;

    public BitParamCodec setValue(boolean value) {
        this.value = value;
        return this;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    int getBitWidth() {
        return 1;
    }

    @Override
    long encode(int width) {
        return value ? 1 : 0;
    }

    @Override
    void decode(long code, int width) {
        // Any nonzero code reads as true.
        value = code != 0;
    }
}
