/*
 * Sends heartbeat, counter and alert packs to the collector, each as its own datagram, over one
 * shared UDP socket created on first use. Every public method goes through the synchronized send,
 * so sends from different threads happen one at a time. A failed send is logged and the pack is
 * dropped.
 */
package argo.tie.agent.netio.data;

import argo.common.data.pack.AlertPack;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.Pack;
import argo.common.data.pack.PerfCounterPack;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

/**
 * Sends packs to the collector over UDP: each pack alone, Java-serialized, in one datagram to
 * net_collector_ip:net_collector_udp_port.
 */
public class DataProxy {
    private static DatagramSocket socket = null;

    public static void sendHeartBeat(ObjectPack p) {
        send(p);
    }

    public static void sendCounter(List<PerfCounterPack> packs) {
        for (PerfCounterPack p : packs) {
            send(p);
        }
    }

    public static void sendAlert(AlertPack p) {
        send(p);
    }

    private static synchronized void send(Pack p) {
        Configure conf = Configure.getInstance();
        try {
            if (socket == null) {
                // Bound to any free local port and kept for all later sends.
                socket = new DatagramSocket();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // A fresh ObjectOutputStream per pack writes its own stream header, so each datagram
            // can be decoded alone.
            out.writeObject(p);
            out.close();
            byte[] b = bytes.toByteArray();
            // The collector address and port are read from the configuration on every send, so a
            // change takes effect on the next pack.
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(conf.net_collector_ip), conf.net_collector_udp_port));
        } catch (Exception e) {
            Logger.println(10, "TIE-DATAPROXY udp send failed: " + e);
        }
    }
}
