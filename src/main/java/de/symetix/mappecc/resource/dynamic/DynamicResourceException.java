/*
 * Unchecked base exception for the dynamic resource package; several exceptions in the package
 * extend it, so one catch clause can handle them together.
 */
package de.symetix.mappecc.resource.dynamic;

/**
 * Base Exception
 */
public class DynamicResourceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DynamicResourceException () {
        super();
    }

    public DynamicResourceException (String message, Throwable cause) {
        super(message, cause);
    }

    public DynamicResourceException (String message) {
        super(message);
    }

    public DynamicResourceException (Throwable cause) {
        super(cause);
    }

}
