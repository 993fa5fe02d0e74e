/*
 * Writable JMX control surface for diagnostics. Two read attributes render the shared per-database
 * and per-port maps from DiagnosticsActionInfo as text. Four advertised operations reach public
 * methods of this class through reflective invoke and change those map entries or the Configure
 * singleton. Each operation reports success as a Boolean and swallows its exceptions, logging them
 * only when debug_agent_log is on.
 */
package argo.tie.agent.jmx;

import argo.common.util.HashUtil;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.counter.task.DiagnosticsActionInfo;
import argo.tie.agent.diagnostics.DiagnosticsDbInfo;
import argo.tie.agent.diagnostics.DiagnosticsRequestInfo;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ArgoDiagnosticsConfMBean implements DynamicMBean {

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
			ReflectionException {
		// Names are matched case-sensitively; an unknown name returns null instead of throwing
		// AttributeNotFoundException.
		if (attribute.equals("argoMonitoringConf")) {
			// One single-entry map per database, keyed by database name, with a summary string as
			// the value.
			List<Map> configList = new ArrayList<Map>();
			try {
				Map<String, DiagnosticsDbInfo> diagnosticsDbInfoMap = DiagnosticsActionInfo.getDiagnosticsDbInfoMap();
				Set<String> dbNames = diagnosticsDbInfoMap.keySet();
				for (String dbName : dbNames) {
					Map<String, String> info = new HashMap<String, String>();
					info.put(dbName, "Enable:" + diagnosticsDbInfoMap.get(dbName).isEnableDbConnControl()
							+ ", original maxWait:" + diagnosticsDbInfoMap.get(dbName).getOriginalMaxWaitTime()
							+ ", useageLimit:" + diagnosticsDbInfoMap.get(dbName).getDbConnUsageLimit());
	
					configList.add(info);
				}
			} catch (Exception e) {
				logForError(e.getMessage());
			}
			
			return configList;
		} else if (attribute.equals("peakControlInfo")) {
			// Maps each port to a one-line summary of its peak-control state, limits and counters.
			Map<Integer, String> peakControlInfoMap = new HashMap<Integer, String>();
			try {
				Map<Integer, DiagnosticsRequestInfo> diagnosticsRequestInfoMap = DiagnosticsActionInfo.getDiagnosticsRequestInfoMap();
				Set<Integer> ports = diagnosticsRequestInfoMap.keySet();
				for (int port : ports) {
					DiagnosticsRequestInfo rInfo = diagnosticsRequestInfoMap.get(port);
					peakControlInfoMap.put(port, "isPeakControlMode:" + rInfo.isPeakControlMode() + ", ExistsReq:" + rInfo.getExistsReq() + ", TimeHash:"	+ rInfo.getTimeHash() + ", limit:" + rInfo.getLimit() + ", ReleaseLimit:"
							+ rInfo.getReleaseLimit() + ", PassedUserCount:" + rInfo.getPassedUserCount() + ", RejectedUserCount:" + rInfo.getRejectedUserCount());
				}
			} catch (Exception e) {
				logForError(e.getMessage());
			}
			
			return peakControlInfoMap;
		}
		return null;
	}

	// Writes are ignored; settings change only through the operations below.
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList result = new AttributeList();
		for (String attribute : attributes) {
			try {
				// A failing attribute is skipped with a log entry, so the result can be shorter
				// than the request.
				result.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (Exception e) {
				logForError(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
			ReflectionException {
		// The runtime class of each argument picks the method, so every param must be non-null and
		// the target must declare boxed types, e.g. Integer rather than int. Otherwise getMethod
		// fails and null is returned.
		Class<?>[] paramTypes = new Class<?>[params.length];	
		for (int i = 0 ; i < params.length ;i++) {
			paramTypes[i] = params[i].getClass();
		}
		
		try {
			// Any public method of this class can be reached by name, including clearAllAction,
			// which is not listed in createMBeanOperationInfo.
			Method method = this.getClass().getMethod(actionName, paramTypes);
			// A lookup or reflection failure lands in the catch and yields null, not Boolean
			// false.
			return method.invoke(this, params);
		} catch (Exception e) {
			logForError(e.getMessage());
		}
		return null;
	}
	
	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		// Each entry's parameter list has to match the Java signature of the method of the same
		// name, or invoke cannot find it.
		MBeanOperationInfo[] mbeanOpInfo = new MBeanOperationInfo[4];
		
		MBeanParameterInfo[] serviceControlMapParam = {
				new MBeanParameterInfo("protocol", String.class.getName(), "protocol"), 
				new MBeanParameterInfo("serviceAllowRatioLimit", Integer.class.getName(), "serviceAllowRatioLimit")};
		mbeanOpInfo[0] = new MBeanOperationInfo("setServiceControlMap", "setServiceControlMap", serviceControlMapParam, Boolean.class.getName(), MBeanOperationInfo.ACTION);
		
		MBeanParameterInfo[] setBlockBulkDataCountParam = {
				new MBeanParameterInfo("count", Integer.class.getName(), "count"), 
				new MBeanParameterInfo("exceptionalUri", String.class.getName(), "exceptionalUri")};
		mbeanOpInfo[1] = new MBeanOperationInfo("setBlockBulkDataCount", "setBlockBulkDataCount", setBlockBulkDataCountParam, Boolean.class.getName(), MBeanOperationInfo.ACTION);
		
		MBeanParameterInfo[] setDbconnControlThresholdParam = {
				new MBeanParameterInfo("dbName", String.class.getName(), "dbName"), 
				new MBeanParameterInfo("dbconnControlThreshold", Integer.class.getName(), "dbconnControlThreshold"),
				new MBeanParameterInfo("waitTime", Integer.class.getName(), "waitTime")};
		mbeanOpInfo[2] = new MBeanOperationInfo("setDbconnControlThreshold", "setDbconnControlThreshold", setDbconnControlThresholdParam, Boolean.class.getName(), MBeanOperationInfo.ACTION);

		MBeanParameterInfo[] setDiagnosticsRequestInfoMapParam = {
				new MBeanParameterInfo("protocol", String.class.getName(), "protocol"), 
				new MBeanParameterInfo("limit", Integer.class.getName(), "limit"),
				new MBeanParameterInfo("releaseLimit", Integer.class.getName(), "releaseLimit")};
		mbeanOpInfo[3] = new MBeanOperationInfo("setDiagnosticsRequestInfoMap", "setDiagnosticsRequestInfoMap", setDiagnosticsRequestInfoMapParam, Boolean.class.getName(), MBeanOperationInfo.ACTION);
		
		return mbeanOpInfo;
	}

	protected MBeanNotificationInfo[] createMBeanNotificationInfo() {
		return null;
	}

	protected MBeanConstructorInfo[] createMBeanConstructorInfo() {
		return null;
	}
	
	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[2];
		
		// Both attributes are read-only, and their type strings are descriptive text rather than
		// class names.
		attrs[0] = new MBeanAttributeInfo("argoMonitoringConf", "java.util.List<Map>", "argoMonitoringConf", true, false, false);
		attrs[1] = new MBeanAttributeInfo("peakControlInfo", "java.util.Map<Integer, String>", "peakControlInfo", true, false, false);
		
		// Constructor and notification info are null, so clients see only the two attributes and
		// the four operations.
		return new MBeanInfo(this.getClass().getName(), "Argo Monitoring Conf MBean", attrs, createMBeanConstructorInfo(), createMBeanOperationInfo(), createMBeanNotificationInfo());
	}
	
	// Sets the ratio limit on every port whose protocol matches and returns true even when no port
	// matches. An entry with a null protocol throws and returns false, leaving any ports already
	// visited updated.
	public boolean setServiceControlMap(String protocol, Integer serviceAllowRatioLimit) {
		try {
			Map<Integer, DiagnosticsRequestInfo> diagnosticsRequestInfoMap = DiagnosticsActionInfo.getDiagnosticsRequestInfoMap();
			Set<Integer> ports = diagnosticsRequestInfoMap.keySet();
			for (int port : ports) {
				DiagnosticsRequestInfo rInfo = diagnosticsRequestInfoMap.get(port);
				if (rInfo.getProtocol().equals(protocol)) {					
					rInfo.setServiceAllowRatioLimit(serviceAllowRatioLimit);
				}
			}
		} catch (Exception e) {
			logForError(e.getMessage());
			return false;
		}
		return true;
	}

	// A null limit or releaseLimit throws on unboxing and returns false, possibly after some ports
	// were already updated.
	public boolean setDiagnosticsRequestInfoMap(String protocol, Integer limit, Integer releaseLimit) {
		try {
			Map<Integer, DiagnosticsRequestInfo> diagnosticsRequestInfoMap = DiagnosticsActionInfo.getDiagnosticsRequestInfoMap();
			Set<Integer> ports = diagnosticsRequestInfoMap.keySet();
			for (int port : ports) {
				DiagnosticsRequestInfo rInfo = diagnosticsRequestInfoMap.get(port);
				if (rInfo.getProtocol().equals(protocol))	{
					// The first switch-on for a port also stamps a fresh timeHash; later calls
					// change only limit and releaseLimit and keep the existing timeHash.
					if (rInfo.isPeakControlMode()) {
						rInfo.setLimit(limit);
						rInfo.setReleaseLimit(releaseLimit);
					} else {
						rInfo.setPeakControlMode(true);
						rInfo.setTimeHash(HashUtil.hash(new Date().getTime() + ""));
						rInfo.setLimit(limit);
						rInfo.setReleaseLimit(releaseLimit);
					}
				}
			}
		} catch (Exception e) {
			logForError(e.getMessage());
			return false;
		}
		return true;
	}
	
	// Stores both values in the Configure singleton, count first, and returns true unless either
	// setter throws.
	public boolean setBlockBulkDataCount(Integer count, String exceptionalUri) {
		try {
			Configure.getInstance().setBlockBulkDataCount(count);
			Configure.getInstance().setBlockBulkDataExceptionalUri(exceptionalUri);
			if (Configure.getInstance().debug_agent_log)	{
				Logger.println("TIE-DAIGNOSTICS-MBEAN", "Block Bulk Data Count Setting : " + count + "," + exceptionalUri);
			}
		} catch (Exception e) {
			logForError(e.getMessage());
			return false;
		}
		return true;
	}

	// Lowers a DataSource's max wait and enables connection control for dbName. It proceeds only
	// when the entry exists and its original max wait is strictly above waitTime. E.g. original
	// 30000 with waitTime 5000 proceeds, while 30000 with 30000 returns false and logs the same
	// does-not-exist message as a missing entry.
	public boolean setDbconnControlThreshold(String dbName, Integer dbconnControlThreshold, Integer waitTime) {
		try {
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			
			DiagnosticsDbInfo diagnosticsDbInfo = DiagnosticsActionInfo.getDiagnosticsDbInfoMap().get(dbName);
			
			if (diagnosticsDbInfo != null && diagnosticsDbInfo.getOriginalMaxWaitTime() > waitTime) {
				ObjectName usingMbeanName = null;
				String attName = "";
				// The standard DataSource MBean is tried first with attribute "MaxWait". The
				// alternative MBean uses "maxWait", or "maxWaitMillis" where it has no maxWait.
				if (mbeanServer.isRegistered(diagnosticsDbInfo.getObjectNameForStd())) {
					usingMbeanName = diagnosticsDbInfo.getObjectNameForStd();
					attName = "MaxWait";
				} else if (mbeanServer.isRegistered(diagnosticsDbInfo.getObjectNameForEnt()) ) {
					usingMbeanName = diagnosticsDbInfo.getObjectNameForEnt();
					attName = "maxWait";
					try{
						mbeanServer.getAttribute(usingMbeanName, attName);
					}catch(Exception e){
						attName = "maxWaitMillis";
					}
				} else {
					// Neither MBean name is registered, so nothing is changed.
					logForError("DataSource MBean(" + dbName + ") is not registed.");
					return false;
				}
				
				// The pool attribute is changed before the flags, so a failing setAttribute leaves
				// the usage limit and enable flag untouched and returns false.
				mbeanServer.setAttribute(usingMbeanName, new Attribute(attName, waitTime));
				diagnosticsDbInfo.setDbConnUsageLimit(dbconnControlThreshold);
				diagnosticsDbInfo.setEnableDbConnControl(true);

			} else {
				logForError("diagnosticsDbInfo does not exist(dbName=" + dbName + ", waitTime=" + waitTime);
				return false;
			}
		} catch (Exception e) {
			logForError(e.getMessage());
			return false;
		}
		return true;
	}
	
	// Sets the four ActionReset flags on Configure to true; nothing in this class sets them back.
	public boolean clearAllAction() {
		try {
			Configure.getInstance().longTxActionReset = true;
			Configure.getInstance().dbConnActionReset = true;
			Configure.getInstance().reqFullActionReset = true;
			Configure.getInstance().peakControlActionReset = true;
			if (Configure.getInstance().debug_agent_log)
				Logger.println("TIE-DAIGNOSTICS-MBEAN", "Clear All Action");
		} catch (Exception e) {
			logForError(e.getMessage());
			return false;
		}
		return true;
	}	
	
	// With debug_agent_log off, errors leave no log entry, and only the false or null return shows
	// a failure.
	private void logForError(String message) {
		if (Configure.getInstance().debug_agent_log) {
			Logger.println("TIE-DAIGNOSTICS-MBEAN", "ERR Message: " + message);
		}
	}
}
