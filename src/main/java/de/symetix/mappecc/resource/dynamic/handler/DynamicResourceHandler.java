/*
 * Implements Java's reflective proxy handler so that calls on a resource interface become lookups
 * in a ResourceReader. Each call is turned into a MethodDefinition, a ResourceKey is built from
 * its bundle, key, arguments and prefix, the reader is queried, and a ResultStrategy chosen by
 * return type converts the raw value. A missing result is retried once when the definition asks
 * for it, then rejected unless null is allowed. With a last-update argument, the handler can also
 * report an unchanged value and writes the reader's timestamp back into that argument.
 */
package de.symetix.mappecc.resource.dynamic.handler;

import de.symetix.mappecc.resource.ResourceKey;
import de.symetix.mappecc.resource.ResourceReader;
import de.symetix.mappecc.resource.ResourceValue;
import de.symetix.mappecc.resource.dynamic.DynamicResourceException;
import de.symetix.mappecc.resource.dynamic.ResourceBundle;
import de.symetix.mappecc.resource.dynamic.ResultTypeConversionException;
import de.symetix.mappecc.resource.dynamic.UnsupportedResultType;
import de.symetix.mappecc.resource.dynamic.ValueNotChangedException;
import de.symetix.mappecc.resource.dynamic.resultstrategies.ResultStrategy;
import de.symetix.mappecc.resource.dynamic.resultstrategies.StrategyResolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.MissingResourceException;

/**
 * Invocation handler for an interface to look up resources dynamically.
 */
public class DynamicResourceHandler implements InvocationHandler {

    /**
     * Used only for the owner class name in the missing-resource exception.
     */
    private Class<?> clasz;
    private ResourceReader reader;
    /**
     * Stays null when the class has no ResourceBundle annotation; the key helpers receive it as
     * is.
     */
    private ResourceBundle resourceBundle;

    public DynamicResourceHandler(Class<?> clasz, ResourceReader reader) {
        this.clasz = clasz;
        this.reader = reader;

        Annotation[] annotations = this.clasz.getAnnotations();

        if (annotations != null) {

            // If several annotations match, the last one visited is kept.
            for (Annotation annotation : annotations) {
                if (annotation instanceof ResourceBundle) {
                    resourceBundle = (ResourceBundle) annotation;
                }
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodDefinition methodDefinition = DynamicResourceHandlerUtil.getMethodDefinition(method, args);

        Class<?> resultType = method.getReturnType();

        Object result = getResource(methodDefinition, resultType);

        // The retry passes the same definition object again, so a different outcome depends on
        // what the first lookup left in that object; the flag is read only after that lookup.
        if (result == null && methodDefinition.isSecondAttemptForNullableParameter()) {
            result = getResource(methodDefinition, resultType);
        }

        // A null that survives the retry reaches the caller only when the definition allows null.
        if (result == null && !methodDefinition.mayReturnNull()) {
            throwMissingResourcException(methodDefinition);
        }

        return result;
    }

    private ResourceKey getResourceKey(MethodDefinition methodDefinition) {
        String bundleName = methodDefinition.bundleName();

        // A bundle named on the method wins; the class-level bundle fills in only when the method
        // names none and the class bundle is not the default.
        if (DynamicResourceHandlerUtil.isBundleNotGivenByMethodAnnotation(bundleName)
            && DynamicResourceHandlerUtil.isNonDefaultBundleName(resourceBundle)) {
            bundleName = resourceBundle.name();
        }

        String key = getKey(methodDefinition);

        return new ResourceKey(bundleName, key);
    }

    private String getKey(MethodDefinition methodDefinition) {
        String annotatedKey = methodDefinition.key();

        DynamicResourceHandlerUtil.collectResourceKeyParameters(methodDefinition);

        String key;

        // With no collected key parameters the key comes from the annotated key and the method
        // name; otherwise placeholders in the annotated key are filled from the parameter values.
        if (methodDefinition.getParams().size() == 0) {
            key = DynamicResourceHandlerUtil.getAnnotatedKeyByConventionOverConfigurationPattern(annotatedKey,
                    methodDefinition.getMethod().getName());
        } else {
            key = DynamicResourceHandlerUtil.getKeyWithPlaceholderValues(methodDefinition, annotatedKey);
        }

        // The prefix is applied last, after the base key is complete.
        return DynamicResourceHandlerUtil.getKeyWithPrefix(methodDefinition, resourceBundle, key);
    }

    private Object getResource(MethodDefinition methodDefinition, Class<?> resultType) throws UnsupportedResultType {
        ResourceKey resourceKey = getResourceKey(methodDefinition);

        ResourceValue resourceValue = reader.getResourceValue(resourceKey);

        // A missing entry still goes through the strategy with a null value, so a strategy may
        // supply its own result.
        Object value = resourceValue != null ? resourceValue.getValue() : null;

        // The return type is passed as both arguments to the resolver.
        ResultStrategy resultStrategy = StrategyResolver.getMatchingResultStrategy(resultType, resultType);

        Object result = null;

        try {
            result = resultStrategy.convertValue(value, methodDefinition, resultType, resourceKey, reader);
        } catch (DynamicResourceException e) {
            // Exceptions already of the module's own type pass through unchanged; any other
            // conversion failure is wrapped with the method and key in the message.
            throw e;
        } catch (Exception e) {
            throwResultTypeConversionException(methodDefinition, e);
        }

        // The change check runs only for a found resource, a non-null result and a given lastUpdate
        // parameter; a strategy's default for a missing resource is returned unchecked.
        if (result != null && resourceValue != null && methodDefinition.getLastUpdate() != null) {
            /*
             * This is the last update of that value by parent instance / reader
             */
            long currentValue = resourceValue.getLastUpdate();
            /*
             * Throw exception if exception flag is set and value has not been updated
             */
            if (methodDefinition.isThrowValueNotChangedException()) {
                /*
                 * This is the older update of that value taken by method parameter value
                 */
                long previousValue = methodDefinition.getLastUpdate().getTime();
                // Equal timestamps count as unchanged: previous 1000 and current 1000 throws,
                // previous 900 and current 1000 passes, and the argument is then set to 1000, so
                // reusing it fails until the reader reports a newer update.
                if (previousValue >= currentValue) {
                    throw new ValueNotChangedException();
                }
            }
            /*
             * Set current value on parameter for next check
             */
            methodDefinition.getLastUpdate().setTime(currentValue);
        }

        return result;
    }

    private void throwMissingResourcException(MethodDefinition methodDefinition) throws MissingResourceException {
        // A null builder means no parameters to show, and the message just closes the quoted key.
        StringBuilder effectiveParams = DynamicResourceHandlerUtil.getEffectiveParametersAsStringBuilder(methodDefinition);

        throw new MissingResourceException(
                new StringBuilder()
                    .append("Resource '")
                    .append(methodDefinition.key())
                    .append(effectiveParams == null ? "' " : "' (" + effectiveParams + ") ")
                    .append(" is null but annotation 'ResourceDefinition' at method '")
                    .append(methodDefinition.getMethod().toGenericString())
                    .append("' says it must not be null ")
                    .append("(mayReturnNull=true)")
                    .toString(),
                clasz.getName(),
                methodDefinition.key());
    }

    private void throwResultTypeConversionException(MethodDefinition methodDefinition, Exception throwable)
        throws ResultTypeConversionException {
        // Parameter values go into the message so a failing placeholder combination can be
        // identified; the original exception is kept as the cause.
        StringBuilder effectiveParams = DynamicResourceHandlerUtil.getEffectiveParametersAsStringBuilder(methodDefinition);

        throw new ResultTypeConversionException(
                new StringBuilder()
                    .append("Resource '")
                    .append(methodDefinition.key())
                    .append(effectiveParams == null ? "' " : "' (" + effectiveParams + ") ")
                    .append(" is not convertable to required result-type defined at '")
                    .append(methodDefinition.getMethod().toGenericString())
                    .append("'")
                    .toString(),
                throwable);
    }
}
