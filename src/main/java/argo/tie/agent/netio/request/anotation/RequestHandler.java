package argo.tie.agent.netio.request.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that answers the collector's command named by value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestHandler {
    /**
     * The command name. Two handlers with one name would leave only one of them reachable.
     */
    String value();
}
