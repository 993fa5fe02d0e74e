/*
 * When session performance monitoring is on, tracks which 5-minute slot of the day the clock is
 * in. On the first call after the slot changes, it reads the finished slot's figures from a
 * platform MBean and writes them to the five-minute pack. preTime holds the slot last seen, and
 * the first call only records it, so nothing is sent until a slot boundary passes. Five MBean
 * calls each return an int array, and its first two entries become a count and a second figure.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.tie.agent.Configure;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SessionManagerPerf {

    /**
     * TIME_CYCLE is one slot and SEND_CYCLE is one day, both in milliseconds. The clock is shifted
     * by HOUR9 before taking the remainder within the day.
     */
    static final long TIME_CYCLE = 5 * 60 * 1000l;
    static final long SEND_CYCLE = 24 * 60 * 60 * 1000l;
    static final long HOUR9= 9 * 60 * 60 * 1000l;

    static MBeanServer mbeanServer;
    static ObjectName objName;

    /**
     * -1 means no slot has been seen yet.
     */
    static int preTime = -1;

    @Counter
    public void getSessionManagerPerf(CounterBasket pw) {

    	Configure conf = Configure.getInstance();
        if (conf.session_performance_monitoring == false) {
            return;
        }

        // index of the 5-minute slot within the day (UTC+9)
        int time = (int)(((System.currentTimeMillis()+HOUR9) % SEND_CYCLE)/ TIME_CYCLE);

        // For example, 720000 ms into the shifted day divided by 300000 gives slot 2. Slots run
        // from 0 to 287.
        if (preTime == -1) {
            preTime = time;
        } else if (preTime != time) {

            try {
                // Base
                mbeanServer = ManagementFactory.getPlatformMBeanServer();
                // The server and name are looked up again on each slot change and kept in the
                // static fields.
                objName = new ObjectName("Zodiac:type=Monitor,name=perfMonitor");

                // getPerformanceData (Session)
                Object[] param = new Object[2];
                param[0] = 0;
                // param[1] is the finished slot, not the current one. The same array is reused,
                // and param[0], which picks the data kind, is overwritten before each call.
                param[1] = preTime;
                int[] getSession = (int[]) mbeanServer.invoke(objName,
                                   "getPerformanceData",
                                   param,
                                   null);

                // getPerformanceData (Fresh)
                param[0] = 1;
                int[] getfresh = (int[]) mbeanServer.invoke(objName,
                        "getPerformanceData",
                        param,
                        null);

                // getPerformanceData (SaveSession)
                param[0] = 2;
                int[] saveSession = (int[]) mbeanServer.invoke(objName,
                        "getPerformanceData",
                        param,
                        null);

                // getQueuePerformance (Primary)
                param[0] = 0;
                int[] sendQCountP = (int[]) mbeanServer.invoke(objName,
                        "getQueuePerformance",
                        param,
                        null);

                // getQueuePerformance (Secondary)
                param[0] = 1;
                int[] sendQCountS = (int[]) mbeanServer.invoke(objName,
                        "getQueuePerformance",
                        param,
                        null);

                // The pack is stamped with the new slot index time, while the figures belong to
                // preTime.
                PerfCounterPack p = pw.getPack(TimeTypeEnum.FIVE_MIN);
                // time
                p.put("sspm.sessionPerformanceMonitoringTime", new DecimalValue(time));

                // getPerformanceData (Session)
                p.put("sspm.getSessionCount", new DecimalValue(getSession[0]));
                p.put("sspm.getSessionElapsedTime", new DecimalValue(getSession[1]));

                // getPerformanceData (Fresh)
                p.put("sspm.getFreshCount", new DecimalValue(getfresh[0]));
                p.put("sspm.getFreshElapsedTime", new DecimalValue(getfresh[1]));

                // getPerformanceData (SaveSession)
                p.put("sspm.saveSessionCount", new DecimalValue(saveSession[0]));
                p.put("sspm.saveSessionElapsedTime", new DecimalValue(saveSession[1]));

                // getQueuePerformance (Primary)
                p.put("sspm.primarySendQueueInCount", new DecimalValue(sendQCountP[0]));
                p.put("sspm.primarySendQueueOutCount", new DecimalValue(sendQCountP[1]));

                // getQueuePerformance (Secondary)
                p.put("sspm.secondarySendQueueInCount", new DecimalValue(sendQCountS[0]));
                p.put("sspm.secondarySendQueueOutCount", new DecimalValue(sendQCountS[1]));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This advances even when a call failed, so a failed slot is skipped rather than
            // retried.
            preTime = time;
        }
    }

}
