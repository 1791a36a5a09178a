package de.symetix.mappecc.resource.dynamic;

/**
 * This exception can be thrown by users when they decide to not update values of ResourceReader objects.
 */
public class ValueNotChangedException extends DynamicResourceException {
    /**
     * Subtype of DynamicResourceException, so catching the base type also catches this; being
     * unchecked, it needs no throws clause.
     */
    private static final long serialVersionUID = 1L;

    public ValueNotChangedException () {
        super();
    }

    public ValueNotChangedException (String message) {
        super(message);
    }

    public ValueNotChangedException (Throwable cause) {
        super(cause);
    }

    public ValueNotChangedException (String message, Throwable cause) {
        super(message, cause);
    }

}
