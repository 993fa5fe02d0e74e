/*
 * Sends collector commands through the harness's request and checks the replies: thread lists, the
 * active service list, and thread and active-service dumps saved to files and deleted again. One
 * trace context for /order is opened on the test thread before all tests and closed after them, so
 * each test sees exactly one request in flight. This relies on JUnit running @BeforeAll, the tests
 * and @AfterAll on one thread, as it does by default. dump.home points into a JUnit temporary
 * directory, which is where the tests read the dump files.
 */
package argo.tie.agent.netio.request.handle;

import static argo.tie.agent.AgentHarness.request;
import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.pack.MapPack;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.util.Hexa32;
import argo.tie.agent.AgentHarness;
import argo.tie.agent.Configure;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentThreadTest {
    @TempDir
    static Path dumps;
    /**
     * The txid as the agent reports it, in Hexa32 text.
     */
    static String txid = Hexa32.toString32(987654321L);
    static String objHash = String.valueOf(Configure.getInstance().objHash);

    @BeforeAll
    static void requestInFlight() throws Exception {
        AgentHarness.start();
        // Set after the harness starts; the dumps below are expected under this directory in tdump
        // and sdump.
        System.setProperty("dump.home", dumps.toString());
        TraceContext ctx = new TraceContext();
        ctx.thread = Thread.currentThread();
        ctx.txid = 987654321L;
        ctx.serviceName = "/order";
        ctx.startTime = System.currentTimeMillis();
        TraceContextManager.start(ctx);
    }

    @AfterAll
    static void requestDone() {
        TraceContextManager.end();
    }

    @Test
    void threadListMergesTheActiveServices() throws Exception {
        ListValue list = ((MapPack) request("OBJECT_THREAD_LIST")).getList("threadList");
        String self = String.valueOf(Thread.currentThread().getId());
        int found = 0;
        for (int i = 0; i < list.size(); i++) {
            MapValue row = (MapValue) list.get(i);
            String service = row.get("service").toString();
            // Only this thread's row may carry the txid and service, and its stack trace must
            // include this class; every other thread must report an empty service.
            if (row.get("id").toString().equals(self)) {
                assertEquals(txid, row.get("txid").toString());
                assertEquals("/order", service);
                assertTrue(row.get("stackTrace").toString().contains("AgentThreadTest"));
                found++;
            } else {
                assertEquals("", service);
            }
        }
        assertEquals(1, found);
        // An unknown command must get no reply pack.
        assertNull(request("NO_SUCH_COMMAND"));
    }

    @Test
    void threadListLeavesOutThreadsThatEndMeanwhile() throws Exception {
        // Keeps starting short-lived threads, so some end while the list is being built; all 50
        // requests must still return a pack.
        Thread churn = new Thread(() -> {
            while (!Thread.interrupted())
                new Thread(() -> {}).start();
        });
        churn.start();
        try {
            for (int i = 0; i < 50; i++)
                assertNotNull(request("OBJECT_THREAD_LIST"));
        } finally {
            churn.interrupt();
        }
    }

    @Test
    void activeServiceListCarriesTheObjHash() throws Exception {
        ListValue list = ((MapPack) request("OBJECT_ACTIVE_SERVICE_LIST")).getList("activeService");
        assertEquals(1, list.size());
        MapValue row = (MapValue) list.get(0);
        assertEquals("/order", row.get("service").toString());
        // serverName holds the objHash as text.
        assertEquals(objHash, row.get("serverName").toString());
    }

    @Test
    void threadDumpIsSavedAndDeleted() throws Exception {
        // The file name is given as ../t1.txt, yet the dump must be saved as tdump/t1.txt under
        // dump.home, with the same text as the reply.
        ListValue dump = ((MapPack) request("OBJECT_THREAD_DUMP", "fileName", "../t1.txt", "dumpSaveInServer", true)).getList("threadDump");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < dump.size(); i++)
            all.append(dump.get(i));
        // The dump must name this thread in quotes and include this method's own frame.
        assertTrue(all.toString().contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(all.toString().contains("AgentThreadTest.threadDumpIsSavedAndDeleted("));
        assertEquals(all.toString(), Files.readString(dumps.resolve("tdump/t1.txt")));
        assertDeleted("OBJECT_DELETE_THREAD_DUMP", "t1");
    }

    @Test
    void activeServiceDumpIsSavedAndDeleted() throws Exception {
        String text = ((MapPack) request("OBJECT_ACTIVE_SERVICE_DUMP", "fileName", "s1.txt", "dumpSaveInServer", true)).getText("activeServiceDump");
        // Rows are pipe-separated, and this row must hold objHash, txid and /order in that order.
        assertTrue(text.contains(" | " + objHash + " | " + txid + " | /order | "), text);
        assertEquals(text, Files.readString(dumps.resolve("sdump/s1.txt")));
        assertDeleted("OBJECT_DELETE_SERVICE_DUMP", "s1.txt");
    }

    /**
     * Deletes the same file twice: the first call succeeds and the second fails. Its message names
     * the file with .txt whether or not the name passed had it, so t1 and s1.txt both end in .txt.
     */
    void assertDeleted(String command, String name) throws Exception {
        MapPack done = (MapPack) request(command, "delfileName", name);
        assertTrue(done.getBoolean("success"));
        MapPack again = (MapPack) request(command, "delfileName", name);
        assertFalse(again.getBoolean("success"));
        assertEquals("file '" + name.replace(".txt", "") + ".txt' is not exist...", again.getText("msg"));
    }
}
