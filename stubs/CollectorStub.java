/*
 * Stand-in for the collector server, which can't be had: not the real collector, only enough of
 * it to see the agent work. It listens on a UDP port and prints every pack the agent sends, accepts
 * the agent's TCP connection, reads commands from standard input as "COMMAND key=value ..."
 * (true/false become BooleanValue, other values TextValue, all in one MapPack), sends each to the
 * agent and prints the reply.
 *
 * Run against the agent jar: java -cp <agent jar> stubs/CollectorStub.java [udpPort] [tcpPort]
 * (both 6100 by default, as the agent's defaults).
 */

import argo.common.data.pack.MapPack;
import argo.common.data.value.BooleanValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class CollectorStub {
    private static Socket agent;
    private static ObjectOutputStream out;
    private static ObjectInputStream in;

    public static void main(String[] args) throws Exception {
        int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 6100;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 6100;
        DatagramSocket udp = new DatagramSocket(udpPort);
        ServerSocket tcp = new ServerSocket(tcpPort);
        System.out.println("collector stand-in: UDP " + udpPort + ", TCP " + tcpPort);

        Thread receiver = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (true) {
                try {
                    DatagramPacket d = new DatagramPacket(buf, buf.length);
                    udp.receive(d);
                    Object pack = new ObjectInputStream(new ByteArrayInputStream(d.getData(), 0, d.getLength())).readObject();
                    System.out.println("UDP " + pack);
                } catch (Exception e) {
                    System.out.println("UDP receive failed: " + e);
                }
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = tcp.accept();
                    ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
                    o.flush();
                    ObjectInputStream i = new ObjectInputStream(s.getInputStream());
                    synchronized (CollectorStub.class) {
                        if (agent != null) agent.close();
                        agent = s;
                        out = o;
                        in = i;
                    }
                    System.out.println("TCP agent connected from " + s.getRemoteSocketAddress());
                } catch (Exception e) {
                    System.out.println("TCP accept failed: " + e);
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            MapPack param = new MapPack();
            for (int k = 1; k < words.length; k++) {
                int eq = words[k].indexOf('=');
                String key = eq < 0 ? words[k] : words[k].substring(0, eq);
                String value = eq < 0 ? "" : words[k].substring(eq + 1);
                if (value.equals("true") || value.equals("false")) {
                    param.put(key, new BooleanValue(Boolean.parseBoolean(value)));
                } else {
                    param.put(key, value);
                }
            }
            synchronized (CollectorStub.class) {
                if (agent == null) {
                    System.out.println("no agent connected yet");
                    continue;
                }
                try {
                    out.writeObject(words[0]);
                    out.writeObject(param);
                    out.flush();
                    out.reset();
                    System.out.println("REPLY " + words[0] + ": " + in.readObject());
                } catch (Exception e) {
                    System.out.println("request failed: " + e);
                }
            }
        }
    }
}
