/*
 * Alert severity levels as byte constants, INFO 0 through FATAL 3, plus a ConstantMap built from
 * this class and byte.
 */
package argo.tie.data;

import argo.common.util.ConstantMap;

public class AlertLevel {
	public static final byte INFO = 0;
	public static final byte WARN = 1;
	public static final byte ERROR = 2;
	public static final byte FATAL = 3;
	public static final ConstantMap<Byte> codes = new ConstantMap<Byte>(AlertLevel.class, byte.class, Byte.valueOf((byte)0));
}
