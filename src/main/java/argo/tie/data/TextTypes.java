/*
 * Lowercase string constants naming kinds of text, such as error, sql, service, referer and
 * user-agent.
 */
package argo.tie.data;

public interface TextTypes {
	String ERROR = "error";
	String SUBCALL = "subcall";
	String METHOD = "method";
	String SERVICE = "service";
	String SQL = "sql";
	String OBJECT = "object";
	String REFERER = "referer";
	String USER_AGENT = "user-agent";
	String GROUP = "group";
	String ENDUSER = "enduser";
	String JDBCURL="jdbcurl";
}
