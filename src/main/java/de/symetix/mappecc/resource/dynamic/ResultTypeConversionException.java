/*
 * Unchecked exception for result-type conversion failures; it extends RuntimeException directly,
 * so a catch of DynamicResourceException does not catch it.
 */
package de.symetix.mappecc.resource.dynamic;

public class ResultTypeConversionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ResultTypeConversionException () {
        super();
    }

    public ResultTypeConversionException (String message, Throwable cause) {
        super(message, cause);
    }

    public ResultTypeConversionException (String message) {
        super(message);
    }

    public ResultTypeConversionException (Throwable cause) {
        super(cause);
    }

}
