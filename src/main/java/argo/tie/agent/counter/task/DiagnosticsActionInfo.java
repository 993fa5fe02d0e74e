/*
 * Runs periodic counter tasks that find Tomcat connector thread pools and JDBC data sources over
 * JMX, keep per-port request-control state and per-data-source connection-control state in static
 * maps, and publish realtime values into each CounterBasket's pack. checkDiagnosticsInitInfo fills
 * both maps, and the other tasks act only on entries already there.
 * transferActiveServiceCountForPeakControl feeds per-protocol meters that checkPeakControl
 * averages. transferActiveServiceCountForLongTx writes long-transaction ratios back into the
 * request entries. The reset flags in Configure are consumed once: the task that sees one clears
 * it and skips its normal pass.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.util.Cast;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.meter.MeterResource;
import argo.tie.agent.diagnostics.DiagnosticsDbInfo;
import argo.tie.agent.diagnostics.DiagnosticsRequestInfo;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class DiagnosticsActionInfo{
	/**
	 * Data-source state keyed by the JMX "name" key property; entries are only added, by
	 * checkDiagnosticsInitInfo, and never removed here.
	 */
	private static Map<String, DiagnosticsDbInfo> diagnosticsDbInfoMap = new ConcurrentHashMap<String, DiagnosticsDbInfo>();
	/**
	 * Connector state keyed by port, holding max thread count, protocol and peak and service
	 * control counters; the getter hands out this same map object.
	 */
	private static Map<Integer, DiagnosticsRequestInfo> diagnosticsRequestInfoMap = new ConcurrentHashMap<Integer, DiagnosticsRequestInfo>(); 
	
	/**
	 * One meter per protocol and metric, created lazily by getMeter;
	 * transferActiveServiceCountForPeakControl adds samples and checkPeakControl reads averages
	 * from the same instances.
	 */
	private static HashMap<TomcatJMXPerf.MeterKey, MeterResource> meters = new HashMap<TomcatJMXPerf.MeterKey, MeterResource>();
	
	/**
	 * Raised through setFakePage and lowered by the next transferDiagnosticsActionExecutionInfo
	 * run, so each raise is reported in one collection only.
	 */
	private static volatile boolean isFakePage = false;
	
	/**
	 * Static count of logged discovery errors, so checkDiagnosticsInitInfo logs at most ten
	 * failures per class load.
	 */
	private static int totalErrorCount = 0;
	
	@Counter
	public void transferDiagnosticsActionExecutionInfo(CounterBasket pw) {
		Configure conf = Configure.getInstance();
		
		// The result is a bit set: service control 1, DB connection control 2, request-impossible
		// page 4, bulk-data blocking 8, peak control 16. For example, service control plus peak
		// control gives 17.
		int result = 0;
		int executionServiceControl = 0;
		int executionDBConControl = 0;
		int executionFakePageForReqFull = 0;
		int throwException = 0;
		int executionPeakControl = 0;
		
		// Check Service Control
		Iterator<Integer> ports = diagnosticsRequestInfoMap.keySet().iterator();
		while (ports.hasNext()) {
			int port = ports.next();
			DiagnosticsRequestInfo diagnosticsInfo = diagnosticsRequestInfoMap.get(port);
			// A port whose ratio limit is zero or negative, such as the -1 set by
			// transferActiveServiceCountForLongTx, does not count as active service control.
			if (diagnosticsInfo.getServiceAllowRatioLimit() > 0) {
				executionServiceControl = 1;
				break;
			}
		}
		
		// Checek DB Connection Threshold
		Iterator<String> iterator = diagnosticsDbInfoMap.keySet().iterator();
		while (iterator.hasNext()) {
			String dataSourceName = iterator.next();
			DiagnosticsDbInfo diagnosticsDbInfo = diagnosticsDbInfoMap.get(dataSourceName);
			if (diagnosticsDbInfo.isEnableDbConnControl()) {
				executionDBConControl = 2;
				break;
			}
		}
		
		// Check Requset Imposibility Page
		if (isFakePage) {
			// Clearing the flag here makes the 4 bit a one-shot report per setFakePage(true).
			setFakePage(false);
			executionFakePageForReqFull = 4;
		}
		
		// Check DATABASE Bulk Data Count
		if (conf.block_bulk_data_count > 0) 
			throwException = 8;
		
		// Check Peak Control
		ports = diagnosticsRequestInfoMap.keySet().iterator();
		while (ports.hasNext()) {
			int port = ports.next();
			DiagnosticsRequestInfo diagnosticsInfo = diagnosticsRequestInfoMap.get(port);
			if (diagnosticsInfo.isPeakControlMode()) {
				executionPeakControl = 16;
				break;
			}
		}
		
		result = executionServiceControl + executionDBConControl + executionFakePageForReqFull + throwException + executionPeakControl;
	
		PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
		
		p.put("DiagnosticsServerControl", new DecimalValue(result));
	}
	
	@Counter
	public void transferActiveServiceCountForPeakControl(CounterBasket pw) {
		Configure conf = Configure.getInstance();
		long avgHttpActiveServiceCountForPeakControlRatio = 0;
		long avgAjpActiveServiceCountForPeakControlRatio = 0;
		
		long avgHttpActiveServiceCountForPeakControl = 0;
		long avgAjpActiveServiceCountForPeakControl = 0;
		
		MeterResource meter = getMeter(new TomcatJMXPerf.MeterKey("HTTP", "activeServiceCountForPeakControl"));
		// Adds the current count of HTTP contexts held by peak control as one sample, so the
		// average below includes this tick.
		meter.add(new Cast(getHttpActiveServiceCountForPeakControl()).clong());
		// Get Average Value of HTTP Active Service Count for Pick Contorl
		avgHttpActiveServiceCountForPeakControl = (long) meter.getAvg(conf.peak_control_avg_duration);
		
		meter = getMeter(new TomcatJMXPerf.MeterKey("AJP", "activeServiceCountForPeakControl"));
		meter.add(new Cast(getAjpActiveServiceCountForPeakControl()).clong());
		// Get Average Value of AJP Active Service Count for Pick Contorl
		avgAjpActiveServiceCountForPeakControl = (long) meter.getAvg(conf.peak_control_avg_duration);
		
		Set<Integer> portSet = diagnosticsRequestInfoMap.keySet();	
		Iterator<Integer> iterator = portSet.iterator();
		
		while (iterator.hasNext()) {
			int port = iterator.next();
			DiagnosticsRequestInfo diagnosticsRequestInfo = diagnosticsRequestInfoMap.get(port);
			if ("HTTP".equals(diagnosticsRequestInfo.getProtocol())) {
				// Percentage of the pool in use; e.g. an average of 30 with 200 max threads gives
				// 15. When several ports share a protocol, the port iterated last decides the
				// value.
				avgHttpActiveServiceCountForPeakControlRatio = (100 * avgHttpActiveServiceCountForPeakControl) / diagnosticsRequestInfo.getMaxThreadCount();
			} else if ("AJP".equals(diagnosticsRequestInfo.getProtocol())) {
				avgAjpActiveServiceCountForPeakControlRatio = (100 * avgAjpActiveServiceCountForPeakControl) / diagnosticsRequestInfo.getMaxThreadCount();
			}
		}
		
		PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
		p.put("httpActiveThreadCountForPeakControl", new DecimalValue(avgHttpActiveServiceCountForPeakControlRatio));
		p.put("ajpActiveThreadCountForPeakControl", new DecimalValue(avgAjpActiveServiceCountForPeakControlRatio));
	}
	
	@Counter
	public void transferActiveServiceCountForLongTx(CounterBasket pw) {
		Configure conf = Configure.getInstance();
		
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		
		int httpCurrentLongTxCount = 0;
		int ajpCurrentLongTxCount = 0;
		
		int httpLongTxRatio = 0;
		int ajpLongTxRatio = 0;
		
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			// The absolute value lets a negative setting act as its positive size; 0 turns the
			// long-transaction check off.
			int serviceControlElapsedTimeLimit = Math.abs(conf.service_control_elapsed_time_limit);

			// Check Elapsed-Time Limit
			if ((serviceControlElapsedTimeLimit > 0) && 
					((serviceControlElapsedTimeLimit * 1000) <= (System.currentTimeMillis() - ctx.startTime))) {
				if (ctx.isDeniedServiceForServiceControl) {
					// The protocol comes from the context's port entry, unlike the peak counters,
					// which test the thread name.
					if ("HTTP".equals(diagnosticsRequestInfoMap.get(ctx.port).getProtocol())) {
						httpCurrentLongTxCount += 1;
					} else if ("AJP".equals(diagnosticsRequestInfoMap.get(ctx.port).getProtocol())) {
						ajpCurrentLongTxCount += 1; 
					}
				}
			}
		}
		
		Set<Integer> portSet = diagnosticsRequestInfoMap.keySet();
		Iterator<Integer> iterator = portSet.iterator();
		
		while (iterator.hasNext()) {
			int port = iterator.next();
			int longTxRatioPerReqMaxCount = 0;
			
			if ("HTTP".equals(diagnosticsRequestInfoMap.get(port).getProtocol())) {
				// Integer percentage of the pool; e.g. 3 long transactions on 200 threads gives 1,
				// and 1 on 200 gives 0.
				httpLongTxRatio = httpCurrentLongTxCount * 100 / diagnosticsRequestInfoMap.get(port).getMaxThreadCount();
				longTxRatioPerReqMaxCount = httpLongTxRatio;
			} else if ("AJP".equals(diagnosticsRequestInfoMap.get(port).getProtocol())) {
				ajpLongTxRatio = ajpCurrentLongTxCount * 100 / diagnosticsRequestInfoMap.get(port).getMaxThreadCount();
				longTxRatioPerReqMaxCount = ajpLongTxRatio;
			}
		
			// The case of No Requests
			if (longTxRatioPerReqMaxCount == 0)
				diagnosticsRequestInfoMap.get(port).setServiceAllowRatioLimit(-1);
			
			// Stores the ratio on every port entry, including a 0 for ports whose protocol is
			// neither HTTP nor AJP.
			diagnosticsRequestInfoMap.get(port).setLongTxRatioPerReqMaxCount(longTxRatioPerReqMaxCount);
		}
		
		PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
		p.put("httpActiveThreadCountForServiceControl", new DecimalValue(httpLongTxRatio));
		p.put("ajpActiveThreadCountForServiceControl", new DecimalValue(ajpLongTxRatio));
	}
	
	@Counter
	public void checkDiagnosticsInitInfo(CounterBasket pw){
		try{
			MBeanServer mbeanServer =  ManagementFactory.getPlatformMBeanServer();
			ObjectName objName = new ObjectName("Catalina:type=ThreadPool,name=*");
			
			Set<ObjectInstance> threadNames = mbeanServer.queryMBeans(objName, null);
			
			//Check Thread
			if(threadNames.size() != diagnosticsRequestInfoMap.size()){
				Iterator<ObjectInstance> threadname = threadNames.iterator();

				while(threadname.hasNext()){
					ObjectInstance threadIst = threadname.next();
					int port = Integer.parseInt(mbeanServer.getAttribute(threadIst.getObjectName(), "port").toString());
					int max = Integer.parseInt(mbeanServer.getAttribute(threadIst.getObjectName(), "maxThreads").toString());
					String name = mbeanServer.getAttribute(threadIst.getObjectName(), "name").toString();
					
					String protocol = null;
					
					// A maxThreads of -1 is replaced by the maxThreads of a shared Executor found
					// by the connector name; names with neither "http" nor "ajp" keep -1.
					if(max == -1){
						Integer tmpMax = -1 ;
						if(name.contains("http")){
							ObjectName tmpObjName = new ObjectName("Catalina:type=Executor,name=httpThreadPool");
							tmpMax = Integer.parseInt(mbeanServer.getAttribute(tmpObjName, "maxThreads").toString());
							
						}else if(name.contains("ajp")){
							ObjectName tmpObjName = new ObjectName("Catalina:type=Executor,name=ajpThreadPool");
							tmpMax = Integer.parseInt(mbeanServer.getAttribute(tmpObjName, "maxThreads").toString());
							
						}else{
							tmpMax = -1 ;
						}
						
						if(tmpMax != null){
							max = tmpMax;
						}
					}
					
					if(name.contains("http")){
						protocol = "HTTP";
					}else if(name.contains("ajp")){
						protocol = "AJP";
					}
					// Connectors with no positive port or thread limit, including unresolved -1
					// limits, are never registered. Existing entries keep their protocol and only
					// get their max updated.
					if(port > 0 && max > 0){
						if(diagnosticsRequestInfoMap.get(port) == null){
							DiagnosticsRequestInfo diagnosticsInfo = new DiagnosticsRequestInfo();
							diagnosticsInfo.setMaxThreadCount(max);
							diagnosticsInfo.setProtocol(protocol);
							// Add Map.
							diagnosticsRequestInfoMap.put(port, diagnosticsInfo);
						}else{
							if(diagnosticsRequestInfoMap.get(port).getMaxThreadCount() != max){
								diagnosticsRequestInfoMap.get(port).setMaxThreadCount(max);
							}
						}
					}
				}
			}
								
			// Check Database
			ObjectName objectName = new ObjectName("Catalina:type=DataSource,class=javax.sql.DataSource,*");
			Set<ObjectInstance> objectInstances = mbeanServer.queryMBeans(objectName, null);
			
			// Check Database
			if (objectInstances.size() != diagnosticsDbInfoMap.size()) {
				for (ObjectInstance objectInstance : objectInstances) {
					String dbName = objectInstance.getObjectName().getKeyProperty("name");
					// Two candidate MBean names are kept per data source; initDatasourceMaxWait
					// prefers the tomcat.jdbc pool name and falls back to the Catalina one.
					ObjectName objectNameForStd = new ObjectName("tomcat.jdbc:type=ConnectionPool,class=org.apache.tomcat.jdbc.pool.DataSource,name=" + dbName);
					ObjectName objectNameForEnt = new ObjectName("Catalina:type=DataSource,class=javax.sql.DataSource,name="+ dbName);
					int originalMaxWaitTime = 0;
					try{
						// Pools that lack "maxWait" are read through "maxWaitMillis"; if both
						// reads fail, the exception ends the whole scan in the outer catch.
						originalMaxWaitTime = Integer.parseInt(mbeanServer.getAttribute(objectInstance.getObjectName(), "maxWait").toString());
					}catch(Exception e){
						originalMaxWaitTime = Integer.parseInt(mbeanServer.getAttribute(objectInstance.getObjectName(), "maxWaitMillis").toString());
					}
					
					// The original max wait is captured only when a data source is first seen, so
					// a wait value changed later is not recorded over it.
					if (diagnosticsDbInfoMap.get(dbName) == null) {
						DiagnosticsDbInfo newDiagnosticsDbInfo = new DiagnosticsDbInfo();			

						newDiagnosticsDbInfo.setEnableDbConnControl(false);
						newDiagnosticsDbInfo.setOriginalMaxWaitTime(originalMaxWaitTime);
						newDiagnosticsDbInfo.setDbConnUsageLimit(0);
						newDiagnosticsDbInfo.setObjectNameForStd(objectNameForStd);
						newDiagnosticsDbInfo.setObjectNameForEnt(objectNameForEnt);

						diagnosticsDbInfoMap.put(dbName, newDiagnosticsDbInfo);
					}
				}
			}
		}catch(Exception e){
			// Errors past the tenth are swallowed silently, and a failure leaves any entries
			// already added in place.
			if(totalErrorCount < 10){
				totalErrorCount += 1;
				Logger.println(e.getMessage());
			}
		}
			
	}
	
	@Counter
	public void checkPeakControl(CounterBasket pw) {
		Configure conf = Configure.getInstance();
		
		// Clear All Peak Control Mode.
		if (conf.peakControlActionReset) {
			Set<Integer> portSet = diagnosticsRequestInfoMap.keySet();	
			Iterator<Integer> iterator = portSet.iterator();
			
			while (iterator.hasNext()) {
				int port = iterator.next();
				initDiagnosticsRequestInfoMap(port);
			}
			
			conf.peakControlActionReset = false;
			return;
		}
		
		Set<Integer> portSet = diagnosticsRequestInfoMap.keySet();	
		Iterator<Integer> iterator = portSet.iterator();
		
		while (iterator.hasNext()) {
			int port = iterator.next();
			DiagnosticsRequestInfo reqControlActionInfo = diagnosticsRequestInfoMap.get(port);
			
			// Only ports already in peak control mode are evaluated; this task never switches the
			// mode on.
			if (reqControlActionInfo.isPeakControlMode()) {
				long activeServiceCount = 0;
				String objName = "";
				
				// Check Current Active Service Count
				if ("HTTP".equals(reqControlActionInfo.getProtocol())) {
					activeServiceCount = getHttpActiveServiceCountForPeakControl();
					objName = "HTTP";
				} else if ("AJP".equals(reqControlActionInfo.getProtocol())) {
					activeServiceCount = getAjpActiveServiceCountForPeakControl();
					objName = "AJP";
				}	
				
				MeterResource meter = getMeter(new TomcatJMXPerf.MeterKey(objName, "activeServiceCountForPeakControl"));
				double avgActiveServiceCount = meter.getAvg(conf.peak_control_avg_duration);
				// Uses the larger of the live count and the meter average, so a short dip does not
				// release control early.
				long moreLargeActiveServiceCount = (long) (activeServiceCount >= avgActiveServiceCount ? activeServiceCount : avgActiveServiceCount);
				
				int limitRatio = reqControlActionInfo.getLimit();
				int releaseLimitRatio = reqControlActionInfo.getReleaseLimit();		

				// Current Service Count limit this Request.
				double reqFullThreadCount = (reqControlActionInfo.getMaxThreadCount() * limitRatio) / 100;
				double releaseThreadCount = (reqControlActionInfo.getMaxThreadCount() * releaseLimitRatio) / 100;
				
				// Check LIMIT or RELEASE-LIMIT
				if (reqFullThreadCount <= 0 || releaseThreadCount < 0) {
					if (conf.debug_agent_log) Logger.println("TIE-DAIGNOSTICS-ACTION-INFO_PC", "NON LIMIT & RELEASE-LIMIT Config.");
					initDiagnosticsRequestInfoMap(port);
					continue;
				}
				
				// Above the release threshold, control stays on and a quota of users is let
				// through; at or below it, control ends.
				if (moreLargeActiveServiceCount > releaseThreadCount) {
					if (!reqControlActionInfo.isPeakControlMode()) {
						if (conf.debug_agent_log) Logger.println("TIE-DAIGNOSTICS-ACTION-INFO_PC", "NORMAL");
						initDiagnosticsRequestInfoMap(port);
						continue;
					}
					
					if (conf.debug_agent_log) Logger.println("TIE-DAIGNOSTICS-ACTION-INFO_PC", "Check Resource");
					// Free room under the limit; e.g. limit 160 with 120 active gives 40, and 170
					// active gives -10.
					int allowThreadCount = (int) (reqFullThreadCount - moreLargeActiveServiceCount);
	
					long rejectedUsercount = reqControlActionInfo.getRejectedUserCount();
					long willPassedUserCount = 0;
					
					// With 40 free: if none are rejected but a request exists, 40 pass and the
					// flag is cleared; with 50 rejected, 40 pass; with 25 rejected, 25 pass. A
					// negative allowance makes the quota non-positive, so the counters are left
					// unchanged.
					if (rejectedUsercount == 0  && reqControlActionInfo.getExistsReq()) {
						willPassedUserCount = allowThreadCount;
						reqControlActionInfo.setExistsReq(false);
					} else if ((rejectedUsercount - allowThreadCount) >= 0) {
						willPassedUserCount = allowThreadCount;
					} else {
						willPassedUserCount = rejectedUsercount;
					}
					
					if (willPassedUserCount > 0) {
						// The passed and rejected counters move by the same amount, so their sum
						// is unchanged.
						reqControlActionInfo.addAndGetForPassedUserCount(willPassedUserCount);
						reqControlActionInfo.decrementAndGetForRejectedUserCount(willPassedUserCount);
					}
				} else {
					if (conf.debug_agent_log) Logger.println("TIE-DAIGNOSTICS-ACTION-INFO_PC", "Peak-Control Mode : Disable");
					
					initDiagnosticsRequestInfoMap(port);
				}
			}
		}
	}
	
	@Counter
	public void checkDbConnFull(CounterBasket pw) {
		try{
			Configure conf = Configure.getInstance();
					
			MBeanServer mbeanServer =  ManagementFactory.getPlatformMBeanServer();
			
			// Reset All Databse Connection Pool
			if (conf.dbConnActionReset) {
				// Re-SetTing.
				Iterator<String> iterator = diagnosticsDbInfoMap.keySet().iterator();
				while (iterator.hasNext()) {
					String dataSourceName = iterator.next();
					DiagnosticsDbInfo diagnosticsDbInfo = diagnosticsDbInfoMap.get(dataSourceName);
					diagnosticsDbInfo.setDbConnUsageLimit(0);
					diagnosticsDbInfo.setEnableDbConnControl(false);
				}
				
				conf.dbConnActionReset = false;
				
				// Change Original-Max-Wait.
				initAllDatasourceMaxWait(mbeanServer);
				return;
			}
			
			Iterator<String> iterator = diagnosticsDbInfoMap.keySet().iterator();
			
			while (iterator.hasNext()) {
				String dataSourceName = iterator.next();
				DiagnosticsDbInfo diagnosticsDbInfo = diagnosticsDbInfoMap.get(dataSourceName);
				
				float dbConnPoolUsageRatio = 0;
				
				// Check and Adjust Database Connection Control
				if (diagnosticsDbInfo.isEnableDbConnControl()) {
					ObjectName objectName = diagnosticsDbInfo.getObjectNameForEnt();
					// Only the Catalina DataSource name is read here; a pool not registered under
					// it stays enabled.
					if (mbeanServer.isRegistered(objectName)) {
						long numActive = Long.parseLong(mbeanServer.getAttribute(objectName, "numActive").toString());
						long maxActive;
						// Pools that name the max wait maxWaitMillis name their size maxTotal.
						try{
							maxActive = Long.parseLong(mbeanServer.getAttribute(objectName, "maxActive").toString());
						}catch(Exception e){
							maxActive = Long.parseLong(mbeanServer.getAttribute(objectName, "maxTotal").toString());
						}
						// Long division runs before the float conversion; e.g. 45 active of 100
						// gives 45, and below a limit of 50 the pool's max wait is restored and
						// control is cleared.
						dbConnPoolUsageRatio = (numActive * 100) / maxActive;
						if (dbConnPoolUsageRatio < diagnosticsDbInfo.getDbConnUsageLimit()) {
							initDatasourceMaxWait(dataSourceName, mbeanServer);
							diagnosticsDbInfo.setDbConnUsageLimit(0);
							diagnosticsDbInfo.setEnableDbConnControl(false);
						}
					}
				}	
			}
			
		}catch(Exception e){
			// A failure on one data source ends the pass for the rest until the next tick.
			Logger.println(e.getMessage());
		}
	}

	/**
	 * Lazily creates and caches a meter per key; the same key from two tasks returns one shared
	 * instance.
	 */
	private MeterResource getMeter(TomcatJMXPerf.MeterKey key) {
		MeterResource meter = meters.get(key);
		if (meter == null) {
			meter = new MeterResource();
			meters.put(key, meter);
		}
		return meter;
	}
	
	/**
	 * Counts live trace contexts whose thread name contains "http" and that peak control holds
	 * back.
	 */
	private long getHttpActiveServiceCountForPeakControl(){	
		long httpActiveServiceCountForPeakControl = 0;
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		
		while(en.hasMoreElements()){
			TraceContext ctx = en.nextElement();
			
			if (ctx.thread.getName().contains("http") &&
					ctx.isDeniedServiceForPeakControl) {
				httpActiveServiceCountForPeakControl += 1;
			}
		}
		
		return httpActiveServiceCountForPeakControl;
	}
	
	/**
	 * Same count as the HTTP variant, matching "ajp" in the thread name.
	 */
	private long getAjpActiveServiceCountForPeakControl(){
		long ajpActiveServiceCountForPeakControl = 0;
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		
		while(en.hasMoreElements()){
			TraceContext ctx = en.nextElement();
			
			if (ctx.thread.getName().contains("ajp") &&
					ctx.isDeniedServiceForPeakControl) {
				ajpActiveServiceCountForPeakControl += 1;
			}
		}
		
		return ajpActiveServiceCountForPeakControl;
	}
	
	/**
	 * Restores the captured max wait on every known data source; a failure on one is logged inside
	 * initDatasourceMaxWait and does not stop the others.
	 */
	private void initAllDatasourceMaxWait(MBeanServer mbeanServer) {
		if (diagnosticsDbInfoMap != null) {
			Iterator<String> iterator = diagnosticsDbInfoMap.keySet().iterator();
			
			while (iterator.hasNext()) {
				String dataSourceName = iterator.next();
				initDatasourceMaxWait(dataSourceName, mbeanServer);
			}
		}
	}
	
	/**
	 * Writes the original max wait back only when the current value differs, using the attribute
	 * name the registered MBean accepts.
	 */
	private void initDatasourceMaxWait(String dataSourceName, MBeanServer mbeanServer) {
		try{
			DiagnosticsDbInfo diagnosticsDbInfo = diagnosticsDbInfoMap.get(dataSourceName);
			if(diagnosticsDbInfo != null){
				int originalMaxWaitTime = diagnosticsDbInfo.getOriginalMaxWaitTime();
				
				// Set Database
				ObjectName usingMbeanName = null;
				String attName = "";
				int currentMaxWait = 0;
				
				// The tomcat.jdbc pool exposes "MaxWait"; the Catalina DataSource exposes
				// "maxWait" or, failing that, "maxWaitMillis".
				if (mbeanServer.isRegistered(diagnosticsDbInfo.getObjectNameForStd())) {
					usingMbeanName = diagnosticsDbInfo.getObjectNameForStd();
					attName = "MaxWait";
					currentMaxWait = Integer.parseInt(mbeanServer.getAttribute(usingMbeanName,attName).toString());
				} else if (mbeanServer.isRegistered(diagnosticsDbInfo.getObjectNameForEnt())) {
					usingMbeanName = diagnosticsDbInfo.getObjectNameForEnt();
					attName = "maxWait";
					try{
						currentMaxWait = Integer.parseInt(mbeanServer.getAttribute(usingMbeanName,attName).toString());
					}catch(Exception e){
						attName = "maxWaitMillis";
						currentMaxWait = Integer.parseInt(mbeanServer.getAttribute(usingMbeanName,attName).toString());
					}
				} else {
					// Neither MBean is registered, so nothing is read or written.
					return;
				}
				if(currentMaxWait != originalMaxWaitTime){
					mbeanServer.setAttribute(usingMbeanName, new Attribute(attName, originalMaxWaitTime));
				}
			}
		}catch(Exception e){
			Logger.println(e.getMessage());
		}
	}
	
	/**
	 * Turns peak control off and zeroes its limits, counters and time hash, keeping max thread
	 * count and protocol; an unknown port is ignored.
	 */
	private void initDiagnosticsRequestInfoMap(int port) {
		DiagnosticsRequestInfo dInfo = diagnosticsRequestInfoMap.get(port);
		if(dInfo != null){
			dInfo.setPeakControlMode(false);
			
			dInfo.setLimit(0);
			dInfo.setReleaseLimit(0);
			
			dInfo.setPassedUserCount(0L);
			dInfo.setRejectedUserCount(0L);
			
			dInfo.setTimeHash(0);
		}
	}
	
	/**
	 * Returns the live map itself, so callers share state with these tasks.
	 */
	public static Map<String, DiagnosticsDbInfo> getDiagnosticsDbInfoMap() {
		return diagnosticsDbInfoMap;
	}

	public static Map<Integer, DiagnosticsRequestInfo> getDiagnosticsRequestInfoMap() {
		return diagnosticsRequestInfoMap;
	}
	
	/**
	 * Sets the one-shot flag that adds the 4 bit to the next DiagnosticsServerControl value.
	 */
	public static void setFakePage(boolean isFakePage) {
		DiagnosticsActionInfo.isFakePage = isFakePage;
	}
}
