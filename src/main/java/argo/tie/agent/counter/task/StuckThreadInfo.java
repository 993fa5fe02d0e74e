/*
 * While realtime counters are enabled, reads the stuck thread count and threshold of a stuck
 * thread detection valve MBean on the platform server and puts them into the realtime pack. The
 * first call queries the first valve name and falls back to the second when that query finds
 * nothing, recording the choice in valveType. Later calls then query only that name. Exceptions go
 * to a capped logger, driven by totalErrorCount.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.meter.MeterResource;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class StuckThreadInfo {

    public MeterResource heapmin = new MeterResource();

    /**
     * This starts at 0, so the first call takes the probing branch.
     */
    private static int valveType = StuckThreadInfo.VALVE_TYPE_NONE;
    private static int VALVE_TYPE_NONE = 0;
    private static int VALVE_TYPE_LENA_STUCK_THREAD_VALVE = 1;
    private static int VALVE_TYPE_DEFAULT_STUCK_THREAD_VALVE = 2;

    /**
     * Counts logged failures; it stops growing at 10.
     */
    private static int totalErrorCount = 0;

    @Counter
    public void getStuckThreadInfo(CounterBasket pw) {
        Configure conf = Configure.getInstance();
        if (conf.enable_realtime_counter == true) {
        	try{
        		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        		ObjectName objName = null;
        		Set<ObjectInstance> stuckThreadDetectionValves = null;
 		
        		// 初回に判定したValveの種類を以降の呼び出しでも使う
        		if (valveType == VALVE_TYPE_LENA_STUCK_THREAD_VALVE) {
        			objName = new ObjectName("Catalina:type=Valve,host=localhost,name=LenaStuckThreadDetectionValve");
        			stuckThreadDetectionValves = mbeanServer.queryMBeans(objName, null);
        		} else if (valveType == VALVE_TYPE_DEFAULT_STUCK_THREAD_VALVE) {
        			objName = new ObjectName("Catalina:type=Valve,host=localhost,name=StuckThreadDetectionValve");
        			stuckThreadDetectionValves = mbeanServer.queryMBeans(objName, null);
        		} else {
        			// valveTypeの初期化
					objName = new ObjectName("Catalina:type=Valve,host=localhost,name=LenaStuckThreadDetectionValve");
					Set<ObjectInstance> tmpStuckThreadDetectionValves = mbeanServer.queryMBeans(objName, null);
        			// Once the second type is chosen, the first name is never queried again, even
        			// if that valve appears later.
        			if (tmpStuckThreadDetectionValves.size() == 0) {
	        			objName = new ObjectName("Catalina:type=Valve,host=localhost,name=StuckThreadDetectionValve");
	        			stuckThreadDetectionValves = mbeanServer.queryMBeans(objName, null);
	        			valveType = VALVE_TYPE_DEFAULT_STUCK_THREAD_VALVE;
        			} else {
        				stuckThreadDetectionValves = tmpStuckThreadDetectionValves;
	        			valveType = VALVE_TYPE_LENA_STUCK_THREAD_VALVE;
        			}
        		}
        		
        		if (stuckThreadDetectionValves != null) {
            		Iterator<ObjectInstance> stuckThreadDetectionValveInstances = stuckThreadDetectionValves.iterator();

            		// Only the first matching instance is read, and an empty set writes nothing.
            		if (stuckThreadDetectionValveInstances.hasNext()) {
	            		ObjectInstance instance = stuckThreadDetectionValveInstances.next();

						// Attributes are parsed from their string form, so a non-integer value
						// throws NumberFormatException, and that is handled by the catch below.
						int stuckThreadCount = Integer.parseInt(mbeanServer.getAttribute(instance.getObjectName(), "stuckThreadCount").toString());
						int stuckThreadThreshold = Integer.parseInt(mbeanServer.getAttribute(instance.getObjectName(), "threshold").toString());

						PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
						p.put("stuckThreadCount", new DecimalValue(stuckThreadCount));
						p.put("stuckThreadThreshold", new DecimalValue(stuckThreadThreshold));

					}
        		}
	    	} catch(Exception e) {
	    		// 10回だけエラーメッセージを出す
	    		if (totalErrorCount < 10) {
	    			totalErrorCount++;
	    			// Only the exception message is logged, without its stack trace.
	    			Logger.println(e.getMessage());
	    		}				
			}
        }
    }
}
