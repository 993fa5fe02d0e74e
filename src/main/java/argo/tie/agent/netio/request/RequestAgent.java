/*
 * Serves the collector's commands on a daemon thread. At construction it maps each command name to
 * the public AgentThread method whose @RequestHandler carries that name. The run loop holds one
 * TCP link at a time and answers each command with that method's pack. The configuration is read
 * again before each connect, so a changed collector address is used on the next reconnect.
 */
package argo.tie.agent.netio.request;

import argo.common.data.pack.Pack;
import argo.common.util.FileUtil;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.netio.request.anotation.RequestHandler;
import argo.tie.agent.netio.request.handle.AgentThread;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The request link: connects to the collector over TCP, then reads a command and its parameter
 * pack and answers with the AgentThread method whose @RequestHandler names that command (null for
 * an unknown or failed command). After a link failure it connects again 3 seconds later.
 */
public class RequestAgent extends Thread {
    private final AgentThread handler = new AgentThread();
    private final Map<String, Method> handlers = new HashMap<String, Method>();

    public RequestAgent() {
        super("argo-request");
        setDaemon(true);
        for (Method m : AgentThread.class.getMethods()) {
            RequestHandler h = m.getAnnotation(RequestHandler.class);
            if (h != null) {
                // A second method with the same command name replaces the first.
                handlers.put(h.value(), m);
            }
        }
    }

    public void run() {
        while (true) {
            Configure conf = Configure.getInstance();
            Socket socket = null;
            try {
                socket = new Socket(conf.net_collector_ip, conf.net_collector_tcp_port);
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                // The header is flushed before the input stream is built, because
                // ObjectInputStream's constructor blocks until it reads the peer's header. If both
                // ends waited to read first, neither would ever write.
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    String command = (String) in.readObject();
                    Pack param = (Pack) in.readObject();
                    out.writeObject(handle(command, param));
                    out.flush();
                    // reset clears the stream's table of written objects. A pack sent again is
                    // then written in full rather than as a back reference, and the table does not
                    // grow for the life of the link.
                    out.reset();
                }
            } catch (Exception e) {
                Logger.println(60, "TIE-REQUEST collector link: " + e);
            } finally {
                // Closing the socket also ends both object streams, so the next pass starts clean.
                FileUtil.close(socket);
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Pack handle(String command, Pack param) {
        Method m = handlers.get(command);
        try {
            return m == null ? null : (Pack) m.invoke(handler, param);
        } catch (Exception e) {
            Logger.println("TIE-REQUEST", command + " failed", e.getCause() == null ? e : e.getCause());
            return null;
        }
    }
}
