/*
 * Checks ConfigUtil, ShellArg, Format and DateFormatUtil against small fixed inputs. The
 * ConfigUtil test reads back a properties file written to a temporary directory. The date tests
 * build a Calendar in the default time zone, so the expected local strings hold in whatever zone
 * the tests run.
 */
package argo.common.util;

import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.value.DecimalValue;
import argo.common.data.value.TextValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    @TempDir
    Path dir;

    @Test
    void configUtilKeepsTheWholeFileAndJoinsContinuedLines() throws Exception {
        String text = "# logging\nhandlers=a, b\n\na.level=FINE\nb.list=x,\\\ny\nc=3";
        Path file = dir.resolve("logging.properties");
        // The file gets a trailing newline the text lacks, so the equality below shows that
        // toString drops it while keeping comments and blank lines.
        Files.writeString(file, text + "\n");
        ConfigUtil conf = new ConfigUtil(file.toString());
        assertEquals(text, conf.toString());
        // A backslash continuation stays raw in the value: x, comma, backslash, newline, y.
        assertEquals("x,\\\ny", conf.get("b.list"));
        assertEquals("FINE", conf.get("a.level"));
        conf.put("c", "4");
        assertEquals("4", conf.get("c"));
        assertTrue(conf.toString().endsWith("\nc=4"));
    }

    @Test
    void shellArgPairsKeysWithUpToTwoValues() {
        // -x is followed by three words, and only a and b pair with it. c does not start with a
        // dash, so it is no key of its own.
        ShellArg a = new ShellArg(new String[] { "-x", "a", "b", "c", "-y", "-n", "5", "-s", "two words" });
        assertEquals("a", a.getValue("-x"));
        assertEquals("b", a.getValue2("-x"));
        assertEquals("", a.getValue("-y"));
        assertEquals("def", a.getValue("-y", "def"));
        assertEquals(5, a.getValue("-n", 0));
        assertEquals(7, a.getValue("-missing", 7));
        assertFalse(a.hasKey("c"));
        List<String> args = Arrays.asList(a.toStringArray());
        // An empty value prints as a quoted empty pair, and a value containing a space is quoted;
        // containsAll ignores order.
        assertTrue(args.containsAll(Arrays.asList("-y", "\"\"", "\"two words\"", "-x", "a", "b")), args.toString());
    }

    @Test
    void formatPrintsTextNumbersAndDates() {
        assertEquals("123-45", new Format("12345").print("###-##"));
        // Two digits against a five-place pattern come back as they are.
        assertEquals("12", new Format(new TextValue("12")).print("###-##"));
        assertEquals("1,234", new Format(1234L).print("#,###"));
        assertEquals("0042", new Format(new DecimalValue(42)).print("0000"));
        assertEquals("", new Format(null).print("0000"));
        // With no value, the second argument is printed through the pattern instead: 7 with "00"
        // gives "07".
        assertEquals("07", new Format(null).print("00", 7));
        assertEquals("abc", new Format("abc").print(null));
        assertEquals("3", new Format(3).print("#.#.#'"));
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 5, 13, 4, 9);
        c.set(Calendar.MILLISECOND, 123);
        assertEquals("2024/01/05", new Format(c.getTime()).print("yyyy/MM/dd"));
    }

    @Test
    void dateFormatUtilUsesLocalTime() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 5, 13, 4, 9);
        c.set(Calendar.MILLISECOND, 123);
        long t = c.getTimeInMillis();
        assertEquals("2024-01-05 13:04:09.123", DateFormatUtil.timestamp(t));
        assertEquals("20240105", DateFormatUtil.yyyymmdd(t));
        assertEquals("13:04:09.123", DateFormatUtil.getLogTime(t));
        assertEquals("130409", DateFormatUtil.hhmmss(t));
        assertEquals("20240105130409", DateFormatUtil.yyyyMMddHHmmSS(t));
    }
}
