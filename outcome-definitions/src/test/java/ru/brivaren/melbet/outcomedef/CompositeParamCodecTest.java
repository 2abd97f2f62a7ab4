/*
 * Checks the bit budget of CompositeParamCodec: shared codecs split the 62 free bits evenly and
 * reject values outside their share, and fixed-width codecs asking for more than 62 bits fail as
 * soon as the composite is built.
 */
package ru.brivaren.melbet.outcomedef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompositeParamCodecTest {

    @Test
    void sharedCodecsTakeEqualBitsAndRejectWhatDoesNotFit() {
        // 62 bits for 4 shared codecs: 15 bits each, -16384..16383 (decimals -8192..8191.5)
        final IntParamCodec min = new IntParamCodec().setValue(-16384);
        final IntParamCodec max = new IntParamCodec().setValue(16383);
        // A decimal is stored doubled, so -8192 becomes -16384, the lowest 15-bit offset value,
        // and 8191.5 becomes 16383, the highest.
        final SemiIntParamCodec low = new SemiIntParamCodec().setValue(-8192);
        final SemiIntParamCodec high = new SemiIntParamCodec().setValue(8191.5);
        final long packed = new CompositeParamCodec(min, max, low, high).getOrderValue();

        final IntParamCodec[] ints = {new IntParamCodec(), new IntParamCodec()};
        final SemiIntParamCodec[] decimals = {new SemiIntParamCodec(), new SemiIntParamCodec()};
        // Decoding needs codecs of the same kinds in the same order as at encoding, or the fields
        // are read with the wrong meaning.
        new CompositeParamCodec(ints[0], ints[1], decimals[0], decimals[1]).setOrderValue(packed);
        assertEquals(-16384, ints[0].getValue());
        assertEquals(16383, ints[1].getValue());
        assertEquals(-8192, decimals[0].getValue());
        assertEquals(8191.5, decimals[1].getValue());

        // 16384 is one above the 15-bit maximum of 16383.
        assertThrows(IllegalArgumentException.class, () -> new CompositeParamCodec(
                new IntParamCodec().setValue(16384), max, low, high).getOrderValue());
        // -8192.5 doubles to -16385, one below the 15-bit minimum.
        assertThrows(IllegalArgumentException.class, () -> new CompositeParamCodec(
                min, max, low, new SemiIntParamCodec().setValue(-8192.5)).getOrderValue());
        // 2.25 doubles to 4.5, no integer, so it fails even with all 62 bits to itself.
        assertThrows(IllegalArgumentException.class, () -> new CompositeParamCodec(
                new SemiIntParamCodec().setValue(2.25)).getOrderValue());
    }

    @Test
    void fixedCodecsBeyond62BitsAreRejected() {
        final BitParamCodec[] bits = new BitParamCodec[63];
        Arrays.setAll(bits, i -> new BitParamCodec());

        // The constructor itself throws here, before any value is packed.
        assertThrows(IllegalArgumentException.class, () -> new CompositeParamCodec(bits));
    }
}
