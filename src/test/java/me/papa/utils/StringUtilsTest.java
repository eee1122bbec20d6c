package me.papa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    /** Ids, bind states and filter names are compared with nulls on either side. */
    @Test
    public void comparisonsAreNullSafe() {
        assertFalse(StringUtils.equals(null, ""));
        assertTrue(StringUtils.equalsIgnoreCase("weibo", "Weibo"));
    }

    /** Names and captions typed on a Chinese keyboard end in ideographic spaces. */
    @Test
    public void trimDropsAllBlanksButKeepsInnerOnes() {
        assertEquals("a b", StringUtils.trim("\u3000 a b\u00a0\n"));
        assertNull(StringUtils.trim(null));
    }

    /** Nicknames in mentions, notifications and headers lose emoji but keep every other letter. */
    @Test
    public void stripEmojiRemovesPictographsOnly() {
        assertEquals("张三abc", StringUtils.stripEmoji("张\uD83D\uDE00三abc\u2764\uFE0F").toString());
        // A character outside the basic plane that is not an emoji (CJK extension B) stays.
        assertEquals("\uD840\uDC0B", StringUtils.stripEmoji("\uD840\uDC0B").toString());
    }

    /** The place name goes into javascript:fire('POIString', '%s'). */
    @Test
    public void escapeForJsQuotesTheLiteral() {
        assertEquals("Tom\\'s \\\\ \\\"bar\\\"", StringUtils.escapeForJs("Tom's \\ \"bar\""));
    }
}
