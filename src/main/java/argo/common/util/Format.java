/*
 * Wraps one value and renders it with a pattern chosen by the value's runtime type: strings and
 * TextValue fill '#' placeholders, dates go through DateFormatUtils, and numbers and DecimalValue
 * through DecimalFormat. Any exception, or any other type, falls back to toString; a null value
 * prints as an empty string.
 */
package argo.common.util;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.TextValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * <pre>
 *  new Format(value).print(),
 * 	new Format(value).print("#,### 차"), 
 * 	new Format(value).print("HH:mm:ss"),
 * 	new Format(value).print("0000"));
 * </pre>
 */
public class Format {
	private Object value = null;

	public Format(Object value) {
		this.value = value;
	}

	public String print() {
		return ObjectUtils.toString(this.value);
	}

	public String print(String format) {
		Object o = this.value;
		if (o == null)
			return "";
		if (format == null)
			return o.toString();
		try {
			if (o instanceof String) { //특정문자(#), 그외는 일반문자로 처리. 
				return format(format, (String) o);	
			} else if (o instanceof TextValue) {
				return format(format, ((TextValue) o).value);	
			} else if (o instanceof java.util.Date) {
				return DateFormatUtils.format(((java.util.Date) o), format);
			} else if (o instanceof Number
					|| o instanceof BigDecimal) {
				DecimalFormat df = new DecimalFormat(format);
				return df.format(o);
			} else if (o instanceof DecimalValue) {
				DecimalFormat df = new DecimalFormat(format);
				return df.format(((DecimalValue) o).value);
			} 
		} catch (Exception e) {
		}
		return o.toString();
	}
	
	
	/**
	 * A null nullDefault still yields an empty string, through print's null check.
	 */
	public String print(String format, Object nullDefault) {
		Object o = this.value;
		if (o == null)
			o = nullDefault;
		return new Format(o).print(format);
	}


	/**
	 * Each '#' takes the next character of s and every other character is copied as it is. Output
	 * stops at the first '#' with no character left. For example, "###-##" with "1234" gives
	 * "123-4", and with "1234567" gives "123-45".
	 */
	private String format(String format, String s) {
		int j = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			if(format.charAt(i) == '#') {
				if( j >= s.length())
					return sb.toString();
				sb.append(s.charAt(j++));
			} else {
				sb.append(format.charAt(i));
			}
		}
		return sb.toString();
	}
}
