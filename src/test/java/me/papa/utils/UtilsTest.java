package me.papa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Captions carry mentions as "{@_kind:id}"; CaptionUtil reads the kind and the id. */
    @Test
    public void mentionAndTagPatternsFindTheirParts() {
        Matcher m = Utils.AT_PATTERN.matcher("hi {@_h:123}!");
        assertTrue(m.find());
        assertEquals("h", m.group(1));
        assertEquals("123", m.group(2));
        assertFalse(Utils.AT_PATTERN.matcher("{@_x:1}").find());

        Matcher t = Utils.TAG_PATTERN.matcher("#rain# and");
        assertTrue(t.find());
        assertEquals("rain", t.group(1));
    }

    /** Audio lengths: positions as a clock, totals as a length; milliseconds rounded. */
    @Test
    public void audioTimesAreFormatted() {
        assertEquals(216, Utils.millisToSeconds(215600));
        assertEquals(2, Utils.millisToSecondsFloor(2999));
        assertEquals("01:05", Utils.getAudioTimeStr(65, false));
        assertEquals("1:01:01", Utils.getAudioTimeStr(3661, false));
        assertEquals("1'05\"", Utils.getAudioTimeStr(65, true));
    }

    /** Gift prices and balances are kept in hundredths of a PaBi. */
    @Test
    public void pabiAmountsShowTheirHundredths() {
        assertEquals("12.34", Utils.convertToPabiStr(1234));
        assertEquals("12", Utils.convertToPabiStr(1200));
        assertEquals("0.5", Utils.convertToPabiStr(50));
    }

    /** Login sends the MD5 of the password; mobile numbers are checked before any request. */
    @Test
    public void passwordsAndNumbers() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.stringToMD5("123456"));
        assertFalse(Utils.isMobileNumber("1381234567"));
        assertFalse(Utils.isMobileStrictValid("12812345678"));
        assertTrue(Utils.isSamePhoneNumber("+86 138-1234-5678", "13812345678"));
        assertFalse(Utils.isPasswordValid("12345"));
    }
}
