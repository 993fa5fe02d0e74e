/*
 * Answers agent requests, chosen by their RequestHandler keys, about JVM threads and the active
 * services listed by the "Argo:type=ActiveService" MBean. The thread list reads each live thread
 * from the platform ThreadMXBean and adds txid, elapsed and service from the MBean's
 * ActiveServiceList by matching thread id. Thread dumps come from ToolsMainFactory, and
 * active-service dumps are built here as text. Either dump can be written under the dump folder in
 * tdump or sdump, and the delete handlers remove files by name from those same folders. The
 * handlers other than the two delete ones catch every Throwable, print it and return null.
 */
package argo.tie.agent.netio.request.handle;

import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextValue;
import argo.common.util.DateFormatUtil;
import argo.tie.agent.Logger;
import argo.tie.agent.netio.request.anotation.RequestHandler;
import argo.tie.agent.proxy.ToolsMainFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AgentThread {

	/**
	 * Used only by the two delete handlers, which add it to a name that lacks it: "dump1" becomes
	 * "dump1.txt", while "dump1.txt" is left unchanged.
	 */
	private String fileExt = ".txt";
	
	@SuppressWarnings("rawtypes")
	@RequestHandler("OBJECT_THREAD_LIST")
	public Pack threadList(Pack param) {
		try{
			MapPack pack = new MapPack();
			
			ThreadInfo threadInfo ;
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			// Builds a ThreadMXBean proxy through the platform MBeanServer; the same server is
			// used again below to read the ActiveService attribute.
			ThreadMXBean tmb = ManagementFactory.newPlatformMXBeanProxy(mbeanServer, ManagementFactory.THREAD_MXBEAN_NAME,ThreadMXBean.class);
			long threadIds[] = tmb.getAllThreadIds();
			ListValue list = new ListValue();
			for(int i=0;i<threadIds.length;i++){
				// getThreadInfo returns null for a thread that ended after getAllThreadIds was
				// read; such a thread is left out of the list.
				threadInfo = tmb.getThreadInfo(threadIds[i]);
				// The one-argument getThreadInfo carries no stack frames, so this second call asks
				// for up to 500 frames; its trace fills "stackTrace" while all other fields come
				// from threadInfo.
				ThreadInfo stackInfo = tmb.getThreadInfo(threadIds[i], 500);
				if (threadInfo == null || stackInfo == null) continue;
				MapValue activeService = new MapValue();
				activeService.put("id",threadInfo.getThreadId()); //id
				activeService.put("name",threadInfo.getThreadName());	//name
				activeService.put("stat",threadInfo.getThreadState().toString()); //stat
				// Thread CPU time is in nanoseconds and integer division turns it into
				// milliseconds, e.g. 2,500,000,000 ns becomes "2500"; a result of -1 (measurement
				// disabled or thread ended) divides to "0". "cpu" and "threadCpuTime" carry the
				// same figure.
				activeService.put("cpu", String.valueOf(tmb.getThreadCpuTime(threadIds[i])/1000000)); //cpu
				activeService.put("threadCpuTime", String.valueOf(tmb.getThreadCpuTime(threadIds[i])/1000000)); //threadCpuTime
				activeService.put("threadUserTime", String.valueOf(tmb.getThreadUserTime(threadIds[i])/1000000)); //threadUserTime
				activeService.put("blockedCount", threadInfo.getBlockedCount()); // blockedCount
				// The JDK reports blockedTime and waitedTime as -1 unless thread contention
				// monitoring is enabled, while the two counts are always filled.
				activeService.put("blockedTime", threadInfo.getBlockedTime()); // blockedTime
				activeService.put("waitedCount", threadInfo.getWaitedCount()); //waitedCount
				activeService.put("waitedTime", threadInfo.getWaitedTime()); // waitedTime
				activeService.put("lockOwnerId", threadInfo.getLockOwnerId()); //lockOwnerId
				//널처리
				activeService.put("lockName", threadInfo.getLockName() != null ? threadInfo.getLockName() : "");
				activeService.put("lockOwnerName", threadInfo.getLockOwnerName() != null ? threadInfo.getLockOwnerName() : "");
				
				activeService.put("threadName", threadInfo.getThreadName() != null ?  threadInfo.getThreadName(): "" );
				activeService.put("stackTrace",getStackTrace(stackInfo.getStackTrace()));
				activeService.put("state",threadInfo.getThreadState().toString());
				list.add(activeService);
			}
			/////////////////////////////////////
			// 실행중인 액티브 서비스 정보 가져오기
			/////////////////////////////////////
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			// Expected to be a List of Maps with String values; if the MBean is not registered,
			// getAttribute throws and the whole request returns null through the catch below.
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");
			
			
			///*/////////////////////// 스레드 정보와 실행중인 액티브서비스 병합 ////*/////////////
			for(int i=0; i < list.size(); i++){
				MapValue mv = (MapValue) list.get(i);
				boolean findFlag = false;
				for(int j=0; j < activeServiceList.size(); j++ ){
					Map activeServiceMap = (Map) activeServiceList.get(j);
					String id = mv.get("id").toString();
					if( id.equalsIgnoreCase((String) activeServiceMap.get("id"))){
						mv.put("txid" , (String)activeServiceMap.get("txid"));
						mv.put("elapsed" , (String)activeServiceMap.get("elapsed"));
						mv.put("service" , (String)activeServiceMap.get("service"));
						findFlag = true;
					}
				}
				if( findFlag == false){
					mv.put("txid" , "");
					mv.put("elapsed" , "");
					mv.put("service" , "");
				}
				
				list.set(i,mv);
			}
			///*/////////////////////// 스레드 정보와 실행중인 액티브서비스 병합 종료 ////*/////////////
			
			
			pack.put("threadList",list);		
			return pack;
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Joins the frames with the platform line separator, one separator after each frame, and skips
	 * null frames; a null or empty array gives "".
	 */
	private String getStackTrace(StackTraceElement[] se){
		String CRLF = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		if( se != null ){
			for(int i=0; i < se.length; i++ ){
				if( se[i] != null)
					sb.append(se[i].toString()).append(CRLF);
			}
		}
		return sb.toString();
	}
	
	
	
	
	/*******************************************************************/
	// 실행중인 액티브 서비스 목록
	/*******************************************************************/
	@SuppressWarnings("rawtypes")
	@RequestHandler("OBJECT_ACTIVE_SERVICE_LIST")
	public Pack activeThreadList(Pack param) {
		// Copies twelve keys of each active-service map into a MapValue, renaming "objHash" to
		// "serverName". Each value is cast to String, so a non-String value throws and the request
		// returns null.
		try {
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");
			ListValue list = new ListValue();
			for(int i=0; i < activeServiceList.size(); i++){
				Map activeServiceMap = (Map) activeServiceList.get(i);
				MapValue activeService = new MapValue();
				activeService.put("id", (String)activeServiceMap.get("id"));
				activeService.put("name",	(String)activeServiceMap.get("name"));
				activeService.put("stat", (String)activeServiceMap.get("stat"));
				activeService.put("cpu", (String)activeServiceMap.get("cpu"));
				activeService.put("serverName",	(String)activeServiceMap.get("objHash"));
				activeService.put("txid", (String)activeServiceMap.get("txid"));
				activeService.put("service", (String)activeServiceMap.get("service"));
				activeService.put("elapsed", (String)activeServiceMap.get("elapsed"));
				activeService.put("sql", (String)activeServiceMap.get("sql"));
				activeService.put("sqlCount", (String)activeServiceMap.get("sqlCount"));
				activeService.put("rsCount", (String)activeServiceMap.get("rsCount"));
				activeService.put("rsTotalCount", (String)activeServiceMap.get("rsTotalCount"));
				list.add(activeService);
			}
			MapPack pack = new MapPack();
			pack.put("activeService",list);
			
			return pack;
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	@RequestHandler("OBJECT_THREAD_DUMP")
	public Pack threadDump(Pack param) {
		try {
			// The request must be a MapPack; fileName and dumpSaveInServer are read before the
			// dump is taken.
			MapPack p = (MapPack) param;
			String fileName = p.getText("fileName");
			boolean dumpSaveInServer = p.getBoolean("dumpSaveInServer");

			// The request is passed on as is. The "threadDump" list of the result is joined with
			// no separator into dumpStr, which stays null if no pack came back.
			MapPack pack = (MapPack) ToolsMainFactory.threadDump(param);
			
			String dumpStr = null;
			if (pack != null) {
				ListValue tdumpListValue = pack.getList("threadDump");
				
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tdumpListValue.size(); i++) {
					sb.append(tdumpListValue.get(i));
				}
				dumpStr = sb.toString();
			}

			if (dumpSaveInServer) {	
				// The folder is dump.home, else log.home, else ./logs, plus "/tdump"; e.g. with
				// only log.home=/var/agent set it is /var/agent/tdump.
				String path = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/tdump";
				PrintWriter pw = null;
				try {
					File parentDir = new File(path);
					if (!parentDir.exists()) parentDir.mkdirs();

					// 디렉토리 경로는 무시하고 파일 이름만 사용
					File dumpFile = new File(path, new File(fileName).getName());
					if (!dumpFile.exists()) dumpFile.createNewFile();

					// PrintWriter truncates an existing file, so saving under a name already used
					// replaces the earlier dump.
					pw = new PrintWriter(dumpFile);
					pw.print(dumpStr);
					pw.flush();
					
				} catch (IOException e) {
					// A write failure is only logged; the dump pack is still returned to the
					// caller.
					Logger.println("TIE-AGENT-THREAD", "service dump to failed :", e);
				} finally {
					if (pw != null) pw.close();
				}
			}
			
			return pack;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	
	@RequestHandler("OBJECT_DELETE_THREAD_DUMP")
	public Pack deleteThreadDump(Pack param) {
		
		String folderName = 	System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/tdump";	
		
 		// getName drops any directory part, so "../x/old" becomes "old" and the file looked up is
 		// always inside the tdump folder.
 		String fileName = new File(((MapPack)param).getText("delfileName")).getName();
 		
 		
 		if(!fileName.endsWith(fileExt)) {
 			fileName = fileName.concat(fileExt);
 		}
		
 		
		File delFile = new File(folderName + "/" + fileName);
		
		
		// A missing file is reported as success false with a message rather than as an error.
		if(!delFile.exists()) {
			  MapPack p = new MapPack();
			  p.put("success",   new BooleanValue(false));
			  p.put("msg",      "file '" + delFile.getName() + "' is not exist...");
			return p;
		}
		
		// Success is reported only when the file could be removed.
		boolean deleted = delFile.delete();
   	    MapPack p = new MapPack();
   	    p.put("success",   new BooleanValue(deleted));
	    p.put("msg",     deleted ? "Successfully deleted..." : "file '" + delFile.getName() + "' is not deleted...");
	    
		return p;
	}
	
	
	
	
	@SuppressWarnings("rawtypes")
	@RequestHandler("OBJECT_ACTIVE_SERVICE_DUMP")
	public Pack activeServiceDump(Pack param) {
		try {
			MapPack p = (MapPack) param;
			String fileName = p.getText("fileName");
			boolean dumpSaveInServer = p.getBoolean("dumpSaveInServer");

			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");
			StringBuilder activeServiceAtr = new StringBuilder();
			// Text layout: a timestamp line, a header naming the twelve fields, a dashed rule,
			// then one line per service with fields separated by " | ", each followed by a rule. A
			// missing value is appended as "null".
			activeServiceAtr.append("time: " + DateFormatUtil.timestamp()+"\n");
			activeServiceAtr.append("[ID][Name][State][Cpu][ObjHash][Txid][Service][Elalsed][Sql][sqlCount][rsCount][rsTotalCount]\n");
			activeServiceAtr.append("---------------------------------------------------------------------------------------------\n");
			for(int i=0; i < activeServiceList.size(); i++){
				Map activeServiceMap = (Map) activeServiceList.get(i);
				activeServiceAtr.append((String)activeServiceMap.get("id")).append(" | ")
					.append((String)activeServiceMap.get("name")).append(" | ")
					.append((String)activeServiceMap.get("stat")).append(" | ")
					.append((String)activeServiceMap.get("cpu")).append(" | ")
					.append((String)activeServiceMap.get("objHash")).append(" | ")
					.append((String)activeServiceMap.get("txid")).append(" | ")
					.append((String)activeServiceMap.get("service")).append(" | ")
					.append((String)activeServiceMap.get("elapsed")).append(" | ")
					.append((String)activeServiceMap.get("sql")).append(" | ")
					.append((String)activeServiceMap.get("sqlCount")).append(" | ")
					.append((String)activeServiceMap.get("rsCount")).append(" | ")
					.append((String)activeServiceMap.get("rsTotalCount")).append(" | ")
					.append("\n")
					.append("---------------------------------------------------------------------------------------------\n")
					;
			}
			MapPack pack = new MapPack();
			// The text is returned whether or not saving was requested; saving only adds a file
			// copy.
			pack.put("activeServiceDump", new TextValue(activeServiceAtr.toString()));
			

			if (dumpSaveInServer) {
				// Same folder rule as the thread dump, e.g. dump.home=/data gives /data/sdump.
				String path = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/sdump";
				PrintWriter pw = null;
				try {
					File parentDir = new File(path);
					if (!parentDir.exists()) parentDir.mkdirs();

					// 디렉토리 경로는 무시하고 파일 이름만 사용
					File dumpFile = new File(path, new File(fileName).getName());
					if (!dumpFile.exists()) dumpFile.createNewFile();

					pw = new PrintWriter(dumpFile);
					pw.print(activeServiceAtr.toString());
					pw.flush();
					
				} catch (IOException e) {
					Logger.println("TIE-AGENT-THREAD","service dump to failed :",  e);
				} finally {
					if (pw != null) pw.close();
				}
			}
			
			return pack;
			
        }catch(Throwable e){
			e.printStackTrace();
			return null;
	    }
	 }
	
	

	
	@RequestHandler("OBJECT_DELETE_SERVICE_DUMP")
	public Pack deleteServiceDump(Pack param) {
		
		String folderName = 	System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/sdump";	
		
 		// Same name handling as deleteThreadDump: the directory part is dropped and ".txt" is
 		// added if missing, so "a/b" targets "b.txt" inside the sdump folder.
 		String fileName = new File(((MapPack)param).getText("delfileName")).getName();

 		if(!fileName.endsWith(fileExt)) {
 			fileName = fileName.concat(fileExt);
 		}
		
		File delFile = new File(folderName + "/" + fileName);
		
		// As in deleteThreadDump, a missing file returns success false with a message.
		if(!delFile.exists()) {
			  MapPack p = new MapPack();
			  p.put("success",   new BooleanValue(false));
			  p.put("msg",      "file '" + delFile.getName() + "' is not exist...");

			return p;
		}
		
		// As with thread dumps, success is returned only when delete succeeds.
		boolean deleted = delFile.delete();
    	    MapPack p = new MapPack();
    	    p.put("success",   new BooleanValue(deleted));
	    p.put("msg",     deleted ? "Successfully deleted..." : "file '" + delFile.getName() + "' is not deleted...");
	    
		return p;
	}
	
}
