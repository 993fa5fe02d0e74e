/*
 * Runs the agent's periodic counters on a daemon thread. At construction it finds, by reflection,
 * every public @Counter method on a fixed set of task objects. Each loop calls those methods in
 * that order with one fresh CounterBasket, sends the basket's packs through DataProxy, and then
 * sleeps 2 seconds. The tasks and methods lists are parallel, so index i of one matches index i of
 * the other.
 */
package argo.tie.agent.counter;

import argo.tie.agent.Logger;
import argo.tie.agent.connpool.task.BasicDataSourcePoolTask;
import argo.tie.agent.connpool.task.HikariConnPoolTask;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.task.AgentHeartBeat;
import argo.tie.agent.counter.task.ApplicationStatusInfo;
import argo.tie.agent.counter.task.ContainerCpuInfo;
import argo.tie.agent.counter.task.CountingVisitor;
import argo.tie.agent.counter.task.DiagnosticsActionInfo;
import argo.tie.agent.counter.task.HeapUsage;
import argo.tie.agent.counter.task.LastFullGCInfo;
import argo.tie.agent.counter.task.SessionManagerPerf;
import argo.tie.agent.counter.task.StuckThreadInfo;
import argo.tie.agent.netio.data.DataProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The counter loop: every 2 seconds calls each @Counter method of the tasks with a new
 * CounterBasket, then sends the basket's packs to the collector.
 */
public class CounterExecutingManager extends Thread {
    private final List<Object> tasks = new ArrayList<Object>();
    private final List<Method> methods = new ArrayList<Method>();

    public CounterExecutingManager() {
        super("argo-counter");
        setDaemon(true);
        Object[] all = { new AgentHeartBeat(), new ApplicationStatusInfo(), new ContainerCpuInfo(), new CountingVisitor(),
                new DiagnosticsActionInfo(), new HeapUsage(), new LastFullGCInfo(), new SessionManagerPerf(), new StuckThreadInfo(),
                new HikariConnPoolTask(), new BasicDataSourcePoolTask() };
        for (Object task : all) {
            for (Method m : task.getClass().getMethods()) {
                if (m.isAnnotationPresent(Counter.class)) {
                    tasks.add(task);
                    methods.add(m);
                }
            }
        }
    }

    public void run() {
        while (true) {
            CounterBasket basket = new CounterBasket();
            for (int i = 0; i < methods.size(); i++) {
                try {
                    // Each @Counter method must take exactly one CounterBasket. Any other
                    // signature makes invoke throw, which is logged, and the loop moves on to the
                    // next method.
                    methods.get(i).invoke(tasks.get(i), basket);
                } catch (Throwable t) {
                    // Method.invoke wraps the task's own exception in InvocationTargetException,
                    // so the cause is logged when there is one.
                    Throwable cause = t.getCause() == null ? t : t.getCause();
                    Logger.println(60, "TIE-COUNTER " + methods.get(i).getName() + " failed: " + cause);
                }
            }
            DataProxy.sendCounter(basket.getList());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
        }
    }
}
