/*
 * Reads a properties-style text file into a LinkedMap, keeping its comment and blank lines so
 * toString can write the text back. Key/value lines are collected in a buffer, and checkprev
 * splits the buffer on "=" and stores it once the entry is complete. Lines ending in a backslash
 * are joined to the following line with a newline.
 */
package argo.common.util;

import org.apache.commons.lang3.StringUtils;
import argo.common.log.CommonLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;

public class ConfigUtil {
	public LinkedMap<String, String> map;
	public ConfigUtil(String filename) throws IOException {
		map = load(filename);
	}
	
	/**
	 * Comment and blank lines are stored under keys "#" plus the line index, so each one gets a
	 * distinct key.
	 */
	private LinkedMap<String, String> load(String filename) throws IOException {
		LinkedMap<String, String> map = new LinkedMap<String, String>(); 
		BufferedReader reader = null;
		reader = new BufferedReader(new FileReader(filename));
		try {
			// Not null, so the loop starts and reads the first line itself.
			String line = "";
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			while(line != null) {
				// StringUtils.trim passes null through, so end of file is still detected after
				// trimming.
				line = StringUtils.trim(reader.readLine());
				if(line == null) {
					checkprev(map, line, buffer);
					break;
				}
				
				if(line.equals("")) { //blank line
					checkprev(map, line, buffer);
					map.put("#" + i, line);
					
				} else if(line.endsWith("\\")) { //multi line
					// A new backslash line after a finished entry flushes that entry first; after
					// a continued line it just extends the buffer.
					if(!isContinued(buffer)) checkprev(map, line, buffer);
					append(line, buffer);
					
				} else if(line.startsWith("#")) {//comment
					checkprev(map, line, buffer);
					map.put("#" + i, line);
					
				} else { //nomal..
					// A line after a continued one ends that value instead of starting an entry.
					if(!isContinued(buffer)) checkprev(map, line, buffer);
					append(line, buffer);
				}	
				i++;
			}
		} finally {
			FileUtil.close(reader);	
		}
		return map;
	}
	
	private boolean isContinued(StringBuffer buffer) {
		// The trailing backslash stays in the buffered text, which is how a continuation is
		// recognised here.
		return buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\\';
	}
	
	private void append(String line, StringBuffer buffer) {
		if(buffer.length() > 0) {
			buffer.append("\n");
		}
		buffer.append(line);
	}
	
	private void checkprev(LinkedMap<String, String> map, String line, StringBuffer buffer) {
		if(buffer.length() > 0) {
			String[] keyValue = StringUtil.divide(buffer.toString(), "=");
			map.put(keyValue[0], keyValue[1]);
			buffer.setLength(0);
		}
	}
	
	/**
	 * Keys starting with "#" print their stored line as it is, and all other entries print as
	 * key=value, in the order map.keys() yields them.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> en = map.keys();
		
		while(en.hasMoreElements()) {
			String key = en.nextElement();
			String value = map.get(key);
			
			if(sb.length() > 0) {
				sb.append("\n");
			}
			
			if(key.startsWith("#")) {
				sb.append(value);
				
			} else {
				sb.append(key).append("=").append(value);
			}
		}
		return sb.toString();
	}
	
	public String put(String key, String value) {
		return map.put(key, value);
	}
	
	public String get(String key) {
		return map.get(key);
	}
	
	public static void main(String[] args) throws IOException {
		ConfigUtil confu = new ConfigUtil("C:/test/tomcat/conf/logging.properties");
		CommonLogger.println(confu);
		
	}
}
