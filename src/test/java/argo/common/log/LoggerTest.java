/*
 * Tests the logger's console line format, its dated log files and the pruning of old ones, the
 * throttling of repeated messages, and that a JVM which has logged still exits. Console output is
 * captured by swapping System.out while a Runnable runs. The file test points Logger's static
 * fields at a temporary directory.
 */
package argo.common.log;

import static org.junit.jupiter.api.Assertions.*;

import argo.common.util.DateFormatUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {
    @TempDir
    Path dir;

    static String console(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The finally block restores System.out even if the Runnable throws, so later tests print
        // to the real console.
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void consoleLinesCarryModuleTimeAndLevel() {
        String out = console(() -> {
            Logger.println("WARN", "disk full");
            Logger.println("plain");
        });
        // Expected line: the tag twice, a local timestamp with milliseconds, the level followed by
        // two spaces, then the message. A line with no level has only the timestamp before its
        // text.
        assertTrue(out.matches("(?s)\\[LENA\\]\\[LENA\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN  disk full\\R"
                + "\\[LENA\\]\\[LENA\\] [-\\d]+ [:.\\d]+ plain\\R"), out);
        assertTrue(console(() -> CommonLogger.println("hi")).matches("\\w{3} \\d\\d, \\d{4} \\d\\d:\\d\\d:\\d\\d \\w\\w \\[tie\\] hi\\R"));
    }

    @Test
    void fileOutputGoesToTheDatedFileAndOldLogsArePruned() throws Exception {
        Logger.LOG_DIR = dir.toString();
        Logger.LOG_FILE_PRENAME = "lena-t";
        Logger.pw = null;
        Logger.printFile("ERROR", (Object) "to file");
        File today = dir.resolve("lena-t-" + DateFormatUtil.yyyymmdd() + ".log").toFile();
        assertTrue(Files.readString(today.toPath()).endsWith("ERROR  to file" + System.lineSeparator()));

        long day = 24 * 60 * 60 * 1000L;
        // A file nine days old must go, while one three days old stays and a name without a date
        // is left alone.
        File old = dir.resolve("lena-t-" + DateFormatUtil.yyyymmdd(System.currentTimeMillis() - 9 * day) + ".log").toFile();
        File recent = dir.resolve("lena-t-" + DateFormatUtil.yyyymmdd(System.currentTimeMillis() - 3 * day) + ".log").toFile();
        File other = dir.resolve("lena-t-notadate.log").toFile();
        assertTrue(old.createNewFile() && recent.createNewFile() && other.createNewFile());
        Logger.clearOldLog();
        assertFalse(old.exists());
        assertTrue(recent.exists() && other.exists() && today.exists());
    }

    @Test
    void repeatedPrintsAreThrottled() {
        String out = console(() -> {
            Logger.println(10, "once only");
            Logger.println(10, "once only");
        });
        // Splitting gives one more piece than there are occurrences, so one printed copy yields
        // two pieces.
        assertEquals(1, out.split("once only").length - 1);
        assertTrue(Logger.checkDupPrint("id-a", 0));
        assertFalse(Logger.checkDupPrint("id-a", 10));
    }

    /**
     * The child JVM's entry point, which logs once and then returns.
     */
    public static void main(String[] args) {
        Logger.println("child");
    }

    @Test
    void aJvmThatHasLoggedEndsByItself() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), LoggerTest.class.getName()).inheritIO().start();
        boolean ended = p.waitFor(20, TimeUnit.SECONDS);
        // The child is destroyed either way so a hung one never outlives the test; the assertion
        // uses the result saved before.
        p.destroyForcibly();
        assertTrue(ended);
    }
}
