/*
 * Unchecked exception reporting a repeated annotation kind, with messages that tell apart the
 * method itself, its parameters as a whole, or one particular parameter.
 */
package de.symetix.mappecc.resource.dynamic;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Thrown when an annotation of the same kind is used more than once on a method or on its parameters.
 */
public class MoreThanOneAnnotation extends DynamicResourceException {
    private static final long serialVersionUID = 1L;

    public MoreThanOneAnnotation (Annotation annotation, Method method) {
        super(
                "Method '" + method.toGenericString() + "' has more than one annotation of the same kind '" + annotation + "'");
    }

    /**
     * A null parameterIndex selects the message about the parameters as a whole; otherwise the
     * index is named, so index 2 yields "parameter '2'".
     */
    public MoreThanOneAnnotation (Annotation annotation, Method method, Integer parameterIndex) {
        super(parameterIndex == null ? getNullParameterIndexMessage(annotation, method) : getNotNullParameterIndexMessage(
                annotation,
                method,
                parameterIndex));
    }

    /**
     * Static because it runs inside the super(...) argument, where instance methods cannot yet be
     * called.
     */
    private static String getNullParameterIndexMessage (Annotation annotation, Method method) {
        return "Method '" + method.toGenericString() + "' has parameters using an annotation of the same kind '" + annotation +
                "' more than once";
    }

    private static String getNotNullParameterIndexMessage (Annotation annotation, Method method, Integer parameterIndex) {
        return "Methods '" + method.toGenericString() + "' parameter '" + parameterIndex +
                "' has more than one annotation of the same kind '" + annotation + "'";
    }
}
