/*
 * Lets integration tests start the real agent once per JVM and talk to it as its collector would.
 * start binds UDP and TCP sockets on free ports and points the agent's configuration at them. It
 * then registers fake Catalina and tomcat.jdbc MBeans, starts a reader that decodes each datagram
 * into a Pack, and calls premain. Tests call mark before acting, then await or awaitCounter for a
 * matching pack received since, and request to drive the TCP command link.
 */
package argo.tie.agent;

import static org.junit.jupiter.api.Assertions.fail;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.BooleanValue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.management.ObjectName;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Starts the agent once in the test JVM through its premain, with the collector's two ends on the
 * test's own sockets, Tomcat's MBeans stood in for by FakeMBeans and this JVM's Instrumentation.
 */
public class AgentHarness {
    /**
     * Handles to four registered MBeans; the others are registered without one.
     */
    public static FakeMBean app, valve, dataSource, jdbcPool;
    /**
     * Every pack received, in arrival order, guarded by its own monitor because the reader thread
     * and the test thread share it.
     */
    private static final List<Pack> received = new ArrayList<Pack>();
    private static int mark = 0;
    private static ServerSocket tcp;
    private static ObjectOutputStream out;
    private static ObjectInputStream in;

    public static synchronized void start() throws Exception {
        // Later calls return at once, so the agent is started only once per JVM.
        if (tcp != null)
            return;
        // Port 0 lets the system choose free ports, which are copied into the configuration before
        // the agent starts.
        DatagramSocket udp = new DatagramSocket(0);
        tcp = new ServerSocket(0);
        Configure conf = Configure.getInstance();
        conf.net_collector_udp_port = udp.getLocalPort();
        conf.net_collector_tcp_port = tcp.getLocalPort();
        conf.container_group_name = "grp";
        ObjTypeDetector.objType = "embeddedTomcat";

        app = FakeMBean.register("Catalina:type=WebModule,name=//localhost/shop", "baseName", "shop", "stateName", "STARTED");
        FakeMBean.register("Catalina:type=WebModule,name=//localhost/lena", "baseName", "lena", "stateName", "STOPPED");
        FakeMBean.register("Catalina:type=Host,host=localhost", "children",
                new ObjectName[] { new ObjectName("Catalina:type=WebModule,name=//localhost/lena"),
                        new ObjectName("Catalina:type=WebModule,name=//localhost/shop") });
        valve = FakeMBean.register("Catalina:type=Valve,host=localhost,name=StuckThreadDetectionValve", "stuckThreadCount", 2, "threshold", 600);
        FakeMBean.register("Catalina:type=ThreadPool,name=\"http-nio-18080\"", "port", 18080, "maxThreads", 50, "name", "http-nio-18080");
        FakeMBean.register("Catalina:type=ThreadPool,name=\"ajp-nio-18009\"", "port", 18009, "maxThreads", -1, "name", "ajp-nio-18009");
        FakeMBean.register("Catalina:type=Executor,name=ajpThreadPool", "maxThreads", 40);
        dataSource = FakeMBean.register("Catalina:type=DataSource,class=javax.sql.DataSource,name=\"jdbc/a\"",
                "modelerType", "org.apache.tomcat.jdbc.pool.DataSource", "maxWait", 10000, "numActive", 8, "maxActive", 10);
        jdbcPool = FakeMBean.register("tomcat.jdbc:type=ConnectionPool,class=org.apache.tomcat.jdbc.pool.DataSource,name=\"jdbc/a\"",
                "MaxWait", 10000);

        Thread reader = new Thread(() -> {
            // 65536 bytes exceeds the largest UDP payload, so no serialized pack is cut short.
            byte[] buf = new byte[65536];
            while (true) {
                try {
                    DatagramPacket d = new DatagramPacket(buf, buf.length);
                    udp.receive(d);
                    Pack p = (Pack) new ObjectInputStream(new ByteArrayInputStream(d.getData(), 0, d.getLength())).readObject();
                    synchronized (received) {
                        received.add(p);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        conf.hook_apicall_patterns = "argo.tie.agent.trace.TracingTest$Web$Api.call";
        // ByteBuddyAgent.install attaches to this running JVM and returns its Instrumentation,
        // which premain would otherwise get from a -javaagent launch.
        AgentMain.premain(null, ByteBuddyAgent.install());
    }

    /** From now on, await looks only at packs received after this call. */
    public static void mark() {
        synchronized (received) {
            mark = received.size();
        }
    }

    /** The first pack of that type since the mark that passes the test; fails after 20 seconds. */
    @SuppressWarnings("unchecked")
    public static <T extends Pack> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The scan index carries across polls, so each pack is tested once per await even as more
        // arrive.
        int i = mark;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (; i < received.size(); i++) {
                    Pack p = received.get(i);
                    if (type.isInstance(p) && test.test((T) p))
                        return (T) p;
                }
            }
            // The sleep runs outside the lock so the reader can keep adding packs.
            Thread.sleep(50);
        }
        fail("no matching " + type.getSimpleName());
        return null;
    }

    /** A REALTIME counter pack, since the mark, whose counter has that text. */
    public static PerfCounterPack awaitCounter(String key, String value) throws InterruptedException {
        return await(PerfCounterPack.class, p -> p.timetype == TimeTypeEnum.REALTIME && p.data.get(key) != null
                && value.equals(p.data.get(key).toString()));
    }

    /** Waits until a whole counter run has begun and ended after this call. */
    public static void cycle() throws InterruptedException {
        mark();
        // The first REALTIME pack after the mark may belong to a run begun before it. The wait
        // goes on to a pack with a later time, which comes from a following run's basket.
        PerfCounterPack first = await(PerfCounterPack.class, p -> p.timetype == TimeTypeEnum.REALTIME);
        await(PerfCounterPack.class, p -> p.timetype == TimeTypeEnum.REALTIME && p.time > first.time);
    }

    /** Sends a command over the request link, as the collector does, and returns the reply. */
    public static synchronized Pack request(String command, Object... keyValues) throws Exception {
        if (out == null) {
            // The first request accepts the agent's connection and keeps both streams for later
            // calls. The 20-second timeouts make a missing connection or reply fail the test
            // instead of hanging it.
            tcp.setSoTimeout(20000);
            Socket s = tcp.accept();
            s.setSoTimeout(20000);
            out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            in = new ObjectInputStream(s.getInputStream());
        }
        MapPack param = new MapPack();
        // keyValues alternates name and value; a Boolean becomes a BooleanValue and any other
        // value is cast to String.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Boolean)
                param.put((String) keyValues[i], new BooleanValue((Boolean) v));
            else
                param.put((String) keyValues[i], (String) v);
        }
        out.writeObject(command);
        out.writeObject(param);
        out.flush();
        // Blocks until the reply pack arrives, which is null when the agent has no handler for the
        // command or the handler failed.
        return (Pack) in.readObject();
    }
}
