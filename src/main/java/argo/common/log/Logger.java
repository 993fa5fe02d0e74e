/*
 * Formats log lines with module name, timestamp and optional level, and sends them to standard
 * output or to a log file chosen from system properties when the class loads. The static
 * initializer starts a daemon thread and then runs setConfig. Every five seconds that thread
 * closes the shared writer pw when DateUtil.getDateUnit changes, so the next printFile call
 * reopens a file under the new date's name. About once an hour the thread also deletes old dated
 * files. Writes and the close are both synchronized on Logger.class. The throttled variants go
 * through checkDupPrint, which keeps the last print time per id.
 */
package argo.common.log;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import argo.common.util.DateUtil;
import argo.common.util.FileUtil;
import argo.common.util.StringLongLinkedMap;
import argo.common.util.ThreadUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Set;

@SuppressWarnings("nls")
public class Logger {
    /**
     * These defaults only hold until the static initializer's setConfig call replaces them from
     * system properties.
     */
    public static String INSTANCE_NAME = "lena";
    public static String MODULE_NAME = "LENA";
    public static boolean LOG_ROTATION = true;
    public static int LOG_KEEP_DATES = 7;
    public static String LOG_DIR = "./";
    public static String LOG_FILE_PRENAME = "lena-";
    /**
     * Date unit of the currently open file; the rolling thread closes pw when this differs from
     * the current unit.
     */
    public static long lastDataUnit = 0;

    static Thread rollingThread = null;

    public static PrintWriter pw = null;
    /**
     * Last accepted print time per throttle id, bounded by setMax(1000).
     */
    private static StringLongLinkedMap lastLog = new StringLongLinkedMap().setMax(1000);
    private static FastDateFormat time = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * For example, with MODULE_NAME "ZODIAC", level "INFO" and message "up", this gives
     * "[LENA][ZODIAC] <time> INFO  up"; a null level leaves out the level and its two spaces.
     */
    public static String logMessage(String message, String level) {
        return "[LENA]" + "[" + MODULE_NAME + "] " + time.format(System.currentTimeMillis()) + " " + ((level == null) ? "" : level + "  ") + message;
    }

    public static void println(String level, Object message) {
        println(level, message.toString());
    }

    public static void println(Object message) {
        println(null, message.toString());
    }

    public static void println(String level, String message) {
        System.out.println(logMessage(message, level));
    }

    /**
     * The message text itself is the throttle key, so identical text printed within sec seconds is
     * dropped.
     */
    public static void println(int sec, String message) {
        if (checkDupPrint(message, sec)) {
            println(message);
        }
    }

    /**
     * The throttle key is the separate id, so messages with different text can share one window.
     */
    public static void printFile(String id, int sec, Object message) {
        if (checkDupPrint(id, sec)) {
            printFile(message);
        }
    }

    /**
     * The message and its stack trace pass or fail one throttle check together.
     */
    public static void printFile(String id, int sec, String message, Throwable t) {
        if (checkDupPrint(id, sec)) {
            printFile(message);
            printFile(ThreadUtil.getStackTrace(t));
        }
    }

    public static void printFile(String message, Throwable t) {
        printFile(null, message, t);
    }

    public static void printFile(String id, String message, Throwable t) {
        printFile(id, message);
        printFile(ThreadUtil.getStackTrace(t));
    }

    public static void printFile(String level, Object message) {
        printFile(level, message.toString());
    }

    public static void printFile(Object message) {
        printFile(null, message.toString());
    }

    /**
     * When pw is already open it writes and flushes at once. Otherwise it opens the file first and
     * falls back to standard output if no writer results. On any exception the writer is closed
     * through FileUtil.close and the line still reaches standard output.
     */
    private synchronized static void printFile(String level, String msg) {
        String message = logMessage(msg, level);
        try {
            if (pw != null) {
                pw.println(message);
                pw.flush();
                return;
            }
            openFile();

            if (pw == null) {
                System.out.println(message);
            } else {
                pw.println(message);
                pw.flush();
            }
        } catch (Exception e) {
            pw = (PrintWriter) FileUtil.close(pw);
            System.out.println(message);
        }
    }

    /**
     * A suppressed call does not record its time, so the window runs from the last printed line.
     * For example, with sec 10, a line printed at t and calls at t+5s and t+9s are dropped, and a
     * call at t+10s prints.
     */
    static boolean checkDupPrint(String id, long sec) {
        long last = lastLog.get(id);
        long now = System.currentTimeMillis();

        if (now < last + (sec * 1000))
            return false;

        lastLog.put(id, now);
        return true;
    }

    /**
     * Read by the rolling loop on each pass; once false, the loop ends after its current sleep.
     */
    public static boolean runnable = true;

    /**
     * close rolling tread.
     */
    public static void stopRolling() {
        runnable = false;
    }

    /**
     * Because last starts at the thread's start time, the first cleanup runs about an hour later;
     * date rollover is checked on every five-second pass.
     */
    protected static Runnable proc = new Runnable() {
        @Override
        @SuppressWarnings("static-access")
        public void run() {
            long last = System.currentTimeMillis();
            while (runnable) {
                long now = System.currentTimeMillis();
                if (now > last + 60 * 60 * 1000) {
                    last = now;
                    clearOldLog();
                }

                if (lastDataUnit != DateUtil.getDateUnit()) {
                    // Closing here rather than reopening keeps file creation in openFile, where
                    // the dated name is computed. The lock is printFile's, so no line is being
                    // written meanwhile.
                    synchronized (Logger.class) {
                        pw = (PrintWriter) FileUtil.close(pw);
                        lastDataUnit = DateUtil.getDateUnit();
                    }
                }

                try {
                    Thread.currentThread().sleep(5 * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop itself ends only when runnable is
                    // false, which is why close sets it before interrupting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    };

    static {
        rollingThread = new Thread(proc);
        // Daemon, so this thread alone does not keep the JVM running.
        rollingThread.setDaemon(true);
        rollingThread.start();

        // Runs after the thread starts; the thread reads the configured fields only on later
        // passes.
        setConfig();
    }

    /**
     * Does nothing if a writer is already open. With rotation, a prefix "lena-x" gives "lena-x-"
     * plus DateUtil.yyyymmdd() plus ".log"; otherwise the name is the prefix plus ".log". The
     * FileWriter's true flag appends to an existing file.
     */
    private synchronized static void openFile() throws IOException {
        if (pw == null) {
            lastDataUnit = DateUtil.getDateUnit();
            new File(LOG_DIR).mkdirs();

            if (LOG_ROTATION) {
                String fileName = LOG_FILE_PRENAME + "-" + DateUtil.yyyymmdd() + ".log";
                pw = new PrintWriter(new BufferedWriter(new FileWriter(FileUtil.makeFilePath(LOG_DIR, fileName), true)));
            } else {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(FileUtil.makeFilePath(LOG_DIR, LOG_FILE_PRENAME + ".log"), true)));
            }

            lastDataUnit = DateUtil.getDateUnit();
        }
    }

    @SuppressWarnings("deprecation")
    protected static void clearOldLog() {
        if (!LOG_ROTATION) {
            return;
        }

        if (LOG_KEEP_DATES <= 0) {
            return;
        }

        long nowUnit = DateUtil.getDateUnit();

        File dir = new File(LOG_DIR);
        if (dir.exists()) {
            File[] files = dir.listFiles();

            if (files == null)
                return;

            /** 모든 로그화일을 loop로 검사한다. */
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String name = files[i].getName();

                    if (name.startsWith(LOG_FILE_PRENAME)) {
                        int x = name.lastIndexOf('.');
                        if (x < 8)
                            continue;

                        String date = name.substring(x - 8, x);

                        if (date.length() != 8)
                            continue;

                        try {
                            Date d = DateUtils.parseDate(date, "yyyyMMdd");
                            long fileUnit = DateUtil.getDateUnit(d.getTime());

                            // With LOG_KEEP_DATES 7, a unit difference of eight days exceeds the
                            // limit and the file is deleted; exactly seven days is kept.
                            if (nowUnit - fileUnit > (24 * 60 * 60 * 1000L) * LOG_KEEP_DATES) {
                                files[i].delete();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every system property key. Either "lena.name" or "zodiac.name" sets the instance and
     * module name; if both are present, the key iterated last wins. The log directory is taken
     * from log.home first, then any key with ".logdir" past its start or "log.dir" anywhere, then
     * catalina.base/logs, then user.dir/logs. Only the exact value "false" of log.rotate turns
     * rotation off.
     */
    static void setConfig() {
        try {
            String logDir = null;
            String catalinaBase = null;
            String logHome = null;
            Set<Object> s = System.getProperties().keySet();
            String strKey;
            for (Object key : s) {
                strKey = key.toString();
                if (strKey.equals("lena.name")) {
                    INSTANCE_NAME = System.getProperty(strKey);
                    MODULE_NAME = "LENA";
                } else if (strKey.equals("zodiac.name")) {
                    INSTANCE_NAME = System.getProperty(strKey);
                    MODULE_NAME = "ZODIAC";
                } else if (strKey.indexOf(".logdir") > 0 || strKey.indexOf("log.dir") > -1) {
                    logDir = System.getProperty(strKey);
                } else if (strKey.equals("log.home")) {
                    logHome = System.getProperty(strKey);
                } else if (strKey.equals("catalina.base")) {
                    catalinaBase = System.getProperty(strKey);
                } else if (strKey.equals("log.rotate")) {
                    LOG_ROTATION = !("false".equals(System.getProperty(strKey)));
                }
            }
            if (logHome != null) {
                LOG_DIR = logHome;
            } else if (logDir != null) {
                LOG_DIR = logDir;
            } else if (catalinaBase != null) {
                LOG_DIR = FileUtil.makeFilePath(catalinaBase, "logs");
            } else {
                LOG_DIR = FileUtil.makeFilePath(System.getProperty("user.dir"), "logs");
            }

            // openFile and clearOldLog both build on this prefix, so their naming stays
            // consistent.
            LOG_FILE_PRENAME = "lena-" + INSTANCE_NAME;

        } catch (Exception e) {
            // Any failure during the scan resets the module, directory and prefix to fixed
            // fallbacks.
            MODULE_NAME = "LENA";
            LOG_DIR = "./";
            LOG_FILE_PRENAME = "lena";
        }
    }
    
    public String getLogDir() {
        return LOG_DIR;
    }
    
    /**
     * Stops and wakes the rolling thread; the open writer pw is left as it is.
     */
    public void close() {
        runnable = false;
        rollingThread.interrupt();
    }
}
