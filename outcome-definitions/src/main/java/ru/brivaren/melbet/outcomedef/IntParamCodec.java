/*
 * Holds one int parameter for a composite codec: it asks for a share of the free bits and stores
 * the value offset-binary, so -1 at width 4 becomes code 7 and decodes back to -1.
 */
package ru.brivaren.melbet.outcomedef;

/**
 * Integer parameter: an equal share of the free bits, offset-binary.
 */
public class IntParamCodec extends ParamCodec {
    private int value;

    public IntParamCodec setValue(int value) {
        this.value = value;
        return this;
    }

    public int getValue() {
        return value;
    }

    @Override
    int getBitWidth() {
        return SHARED;
    }

    @Override
    long encode(int width) {
        return offsetCode(value, width);
    }

    @Override
    void decode(long code, int width) {
        value = Math.toIntExact(offsetValue(code, width));
    }
}
