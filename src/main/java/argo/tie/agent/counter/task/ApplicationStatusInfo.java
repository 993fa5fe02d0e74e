/*
 * Reports a single application status for a Catalina-based server as a realtime text counter. The
 * status is read through the platform MBean server, and only when realtime counters are enabled.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.TextValue;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ApplicationStatusInfo {
    Configure conf = Configure.getInstance();

    @Counter
    public void getAppStatus(CounterBasket pw) {
        if (conf.enable_realtime_counter) {
            try {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                final String[] mBeanDomains = mBeanServer.getDomains();
                List<String> domainList = new ArrayList<String>(Arrays.asList(mBeanDomains));
                // Nothing is reported when no Catalina domain is registered.
                if (domainList.contains("Catalina")) {
                    ObjectName hostObject = new ObjectName("Catalina:type=Host,host=localhost");
                    ObjectName[] appObjectNames = (ObjectName[]) mBeanServer.getAttribute(hostObject, "children");
                    String appStatus = "STARTED";
                    // Walks the web applications under the localhost host, skipping the one whose
                    // baseName is "lena". It stops at the first one not in the STARTED state, so
                    // that state is reported. With no other applications the value stays
                    // "STARTED".
                    for (ObjectName appObject : appObjectNames) {
                        String baseName = (String) mBeanServer.getAttribute(appObject, "baseName");
                        if (!"lena".equals(baseName)) {
                            appStatus = (String) mBeanServer.getAttribute(appObject, "stateName");
                            if (!"STARTED".equals(appStatus)) {
                                break;
                            }
                        }
                    }
                    PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
                    p.put("appStatus", new TextValue(appStatus));
                }

            } catch (Exception e) {
                // Any JMX failure, such as a missing MBean or attribute, only logs the message and
                // sends no status.
                Logger.println(e.getMessage());
            }
        }
    }
}
