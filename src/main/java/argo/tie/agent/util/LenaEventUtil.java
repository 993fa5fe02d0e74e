/*
 * Stores a caller's custom key/value tags on the local trace context, keeping only the
 * alphabetically first keys up to a configured count.
 */
package argo.tie.agent.util;

import argo.tie.agent.Configure;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LenaEventUtil {
	
	public static void createCustomEventKeyValueTag(Map<String, String> customMap, boolean debugEnable) {
		try {
			TraceContext traceContext = TraceContextManager.getLocalContext();
			// The context's previous custom tags are replaced, not merged.
			traceContext.customTag =  sortingCustomEventKeyValueTag(customMap);			
		} catch (Exception e) {
			// Any exception is swallowed, and its stack trace prints only when debugEnable is
			// true.
			if(debugEnable) e.printStackTrace();			
		}
	}
	
	/**
	 * A null map yields an empty TreeMap, so the tag field is never set to null here.
	 */
	private static Map<String, String> sortingCustomEventKeyValueTag(Map<String, String> customMap) {
		Map<String, String> result = new TreeMap<String, String>();
		if(customMap != null) {
			Set<String> tmpSet = new TreeSet<String>();
			Iterator<String> itr = customMap.keySet().iterator();
			while(itr.hasNext()) {
				String key = itr.next();
				tmpSet.add(key);
			}
			
			Iterator<String> sortedKeys = tmpSet.iterator();
			int count = 0;
			while(sortedKeys.hasNext()) {
				String key = sortedKeys.next();
				String value = customMap.get(key);
				// With a limit of 2 and keys c, a, b, only a and b are kept; a limit of zero or
				// less keeps nothing.
				if(count >= Configure.getInstance().custom_event_tag_key_count_limit) {
					return result;
				}else {
					result.put(key, value);
					count++;
				}
			}	
		}
		return result;
	}
	

}
