/*
 * An unchecked exception that carries a message and the cause it wraps.
 */
package argo.common.exception;

public class ArgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ArgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
