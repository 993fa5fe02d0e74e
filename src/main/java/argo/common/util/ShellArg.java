/*
 * Parses command-line tokens into two maps keyed by option. Tokens starting with "-" are options;
 * up to two following tokens that do not start with "-" become the option's first and second
 * values. For example, "-x a b -y" stores -x as "a" and -y as an empty string, with "b" as -x's
 * second value. A token after those two values, or one not preceded by an option, is ignored. A
 * value may not begin with "-", because such a token is read as an option.
 */
package argo.common.util;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * <p/>
 * Title: ShellArg is a parse class of a shell argument.
 * </p>
 * [Usage] 
 * ShellArg shellArg = new ShellArg(args); 
 * System.out.println(shellArg.getValue("-x")); 
 * System.out.println(shellArg.getValue("-y")); 
 * System.out.println(shellArg.getValue("-z"));
 */
@SuppressWarnings("nls") 
public class ShellArg {
	private HashMap<String, String> parameter = new HashMap<String, String>();
	private HashMap<String, String> parameter2 = new HashMap<String, String>();

	public ShellArg(String[] arg) {
		for (int i = 0; i < arg.length; i++) {
			if (arg[i].startsWith("-")) {
				if(i + 1 < arg.length && !arg[i + 1].startsWith("-")) {
					String key = arg[i];
					parameter.put(key, arg[i + 1]);
					i++;
					
					if (i + 1 < arg.length && !arg[i + 1].startsWith("-")) {
						parameter2.put(key, arg[i + 1]);
						i++;
					}
					
				} else {
					// An option with no value still appears in the map, so hasKey reports it.
					parameter.put(arg[i], "");
				}
			}
		}
	}
	
	public boolean hasKey(String key) {
		return parameter.containsKey(key);
	}
	
	public Set<String> keys() {
		return parameter.keySet();
	}

	public String getValue(String key) {
		return parameter.get(key);
	}
	
	public String getValue(String key, String def) {
		String s = parameter.get(key);
		if (StringUtils.isEmpty(s)) {
			return def;
		}
		return s;
	}	
	
	/**
	 * Both null and empty values fall back to def; otherwise conversion is left to Cast.cint.
	 */
	public int getValue(String key, int def) {
		String s = parameter.get(key);
		if (StringUtils.isEmpty(s)) {
			return def;
		}
		return new Cast(s).cint();
	}
	
	public String getValue2(String key) {
		return parameter2.get(key);
	}	
	
	public String putValue(String key, String value) {
		return parameter.put(key, value);
	}
	
	/**
	 * Rebuilds an argument array in HashMap iteration order, which need not match the input order.
	 */
	public String[] toStringArray() {
		ArrayList<String> arr = new ArrayList<String>();
		Iterator<String> itr = parameter.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			String value1 = parameter.get(key);
			String value2 = parameter2.get(key);		
			arr.add(key);
			add(arr, value1);
			add(arr, value2);
		}
		return arr.toArray(new String[arr.size()]);		
	}
	
	private void add(ArrayList<String> arr, String value) {
		if(value == null) return;
			
		// Empty values and values containing a space are wrapped in double quotes so they stay one
		// shell argument.
		if(value.length() == 0 || value.indexOf(' ') >= 0) {
			arr.add("\"" + value + "\"");
		} else {
			arr.add(value);
		}
	}
}
