/*
 * Holds one enum constant for CompositeParamCodec, which reads its fixed width, packs the ordinal
 * with encode and sets the constant back from a code with decode.
 */
package ru.brivaren.melbet.outcomedef;

/**
 * Enum parameter: the ordinal in the fewest bits that hold every constant.
 */
public class EnumParamCodec<E extends Enum<E>> extends ParamCodec {
    private final E[] constants;
    private E value;

    public EnumParamCodec(Class<E> enumClass) {
        this.constants = enumClass.getEnumConstants();
    }

    public EnumParamCodec<E> setValue(E value) {
        this.value = value;
        return this;
    }

    public E getValue() {
        return value;
    }

    @Override
    int getBitWidth() {
        // Bits for the highest ordinal: 3 constants give ordinal 2, binary 10, so 2 bits, and a
        // single-constant enum gives 0 bits.
        return 64 - Long.numberOfLeadingZeros(constants.length - 1);
    }

    @Override
    long encode(int width) {
        if (value == null) {
            throw new IllegalArgumentException("No value of " + constants.getClass().getComponentType().getName());
        }
        return value.ordinal();
    }

    @Override
    void decode(long code, int width) {
        // A width can hold codes beyond the last ordinal, such as code 3 for an enum with 3
        // constants, so such codes are rejected.
        if (code >= constants.length) {
            throw new IllegalArgumentException(String.format("No constant %d of %s", code,
                    constants.getClass().getComponentType().getName()));
        }
        value = constants[(int) code];
    }
}
