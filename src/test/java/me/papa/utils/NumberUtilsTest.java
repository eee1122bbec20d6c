package me.papa.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

    /** Play counts on profiles and timeline rows shrink from ten thousand on. */
    @Test
    public void formatTenthousandShortensFromTenThousand() {
        assertEquals("9999", NumberUtils.formatTenthousand(9999));
        assertEquals("1.2万", NumberUtils.formatTenthousand(12999));
    }

    /** Like and comment counts on the player shrink from a thousand on. */
    @Test
    public void formatThousandShortensFromOneThousand() {
        assertEquals("999", NumberUtils.formatThousand(999));
        assertEquals("1.5k", NumberUtils.formatThousand(1550));
    }

    /** Server fields and version digits arrive as text, sometimes empty or broken. */
    @Test
    public void parsingFallsBackToTheDefault() {
        assertEquals(0, NumberUtils.toInt("3.1.3"));
        assertEquals(-1, NumberUtils.toInt("", -1));
        assertEquals(1400000000000L, NumberUtils.toLong(" 1400000000000 "));
    }

    /** Contacts are matched by their digits; the callers cut a leading 86. */
    @Test
    public void phoneNumbersKeepDigitsOnly() {
        assertEquals("8613812345678", NumberUtils.getPhoneNumbers("+86 138-1234 5678"));
    }

    /** Audio mixing reads 16-bit samples low byte first. */
    @Test
    public void readsLittleEndianSamples() {
        byte[] data = {0x34, 0x12, (byte) 0xff, (byte) 0xff};
        assertEquals((short) 0x1234, NumberUtils.readShortInLittleEndian(data, 0));
        assertEquals((short) -1, NumberUtils.readShortInLittleEndian(data, 2));
    }
}
