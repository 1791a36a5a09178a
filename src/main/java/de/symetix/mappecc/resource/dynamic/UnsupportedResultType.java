package de.symetix.mappecc.resource.dynamic;

/**
 * Thrown when the result-type of a resource method is not supported.
 */
public class UnsupportedResultType extends DynamicResourceException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked and a DynamicResourceException, so a handler for the base type also catches it.
     */
    public UnsupportedResultType () {
        super();
    }

    public UnsupportedResultType (String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedResultType (String message) {
        super(message);
    }

    public UnsupportedResultType (Throwable cause) {
        super(cause);
    }

}
