/*
 * Carries what the result strategies need about one reflectively invoked method: the Method, its
 * arguments, the result and collection-result annotations, and an optional ResourceDefinition.
 * Resource settings are read through delegating methods that fall back to fixed defaults when the
 * definition is null, so callers never need to null-check it. Key parameters, a last-update date,
 * a one-way second-attempt flag and a value-not-changed flag start empty or false and are set by
 * callers after construction.
 */
package de.symetix.mappecc.resource.dynamic.handler;

import de.symetix.mappecc.resource.dynamic.ResourceDefinition;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

public class MethodDefinition {

    /**
     * May be null; every delegating accessor below checks it before use.
     */
    private ResourceDefinition definition;
    private java.lang.annotation.Annotation resultAnnotation;
    private java.lang.annotation.Annotation collectionResultAnnotation;
    private Method method;
    private Object[] args;
    /**
     * Null until setParams is called, so getParams returns null before parameters are resolved.
     */
    private HashMap<String, ResourceKeyParameter> params;
    private boolean isSecondAttemptForNullableParameter;
    /**
     * Not set by the constructor, so it stays false until setThrowValueNotChangedException is
     * called.
     */
    private boolean throwValueNotChangedException;
    private Date lastUpdate;

    public MethodDefinition(Method method, ResourceDefinition definition,
            java.lang.annotation.Annotation resultAnnotation,
            java.lang.annotation.Annotation collectionResultAnnotation,
            Object[] args) {
        this.definition = definition;
        this.resultAnnotation = resultAnnotation;
        this.collectionResultAnnotation = collectionResultAnnotation;
        this.method = method;
        this.args = args;
        this.params = null;
        this.lastUpdate = null;
        this.isSecondAttemptForNullableParameter = false;
    }

    /**
     * Get the result annotation e.g. BooleanResult or IntegerResult
     */
    public java.lang.annotation.Annotation getResultAnnotation() {
        return this.resultAnnotation;
    }

    /**
     * Get the collection result annotation
     */
    public java.lang.annotation.Annotation getCollectionResultAnnotation() {
        return this.collectionResultAnnotation;
    }

    /**
     * Get calling method
     */
    public Method getMethod() {
        return this.method;
    }

    /**
     * The calling arguments
     */
    public Object[] getArgs() {
        // Returns the stored array itself, so changes made by one caller are seen by every later
        // reader of this definition.
        return this.args;
    }

    /**
     * Set that flag to indicate that a second attempt for parameter resolving has been done.
     */
    public void setSecondAttemptForNullableParameter() {
        // One-way: nothing in this class resets the flag to false.
        this.isSecondAttemptForNullableParameter = true;
    }

    /**
     * Indicates wether we've already resolved our parameters, i.e. we've done a second attempt
     */
    public boolean isSecondAttemptForNullableParameter() {
        return this.isSecondAttemptForNullableParameter;
    }

    public void setParams(HashMap<String, ResourceKeyParameter> params) {
        this.params = params;
    }

    public HashMap<String, ResourceKeyParameter> getParams() {
        return this.params;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String key() {
        // Without a definition the key and the bundle name are empty strings.
        return this.definition == null ? "" : this.definition.key();
    }

    public String bundleName() {
        return this.definition == null ? "" : this.definition.bundleName();
    }

    public boolean mayReturnNull() {
        // Without a definition null results are allowed; the boolean and integer strategies then
        // map an empty value for a primitive return type to false or 0.
        return this.definition == null ? true : this.definition.mayReturnNull();
    }

    public String collectionSplitPattern() {
        // The pattern is a regular expression handed to String.split; the fallback splits on plain
        // commas.
        return this.definition == null ? "," : this.definition.collectionSplitPattern();
    }

    public boolean trimStringValues() {
        // Falls back to false when no definition is present.
        return this.definition == null ? false : this.definition.trimStringValues();
    }

    public void setThrowValueNotChangedException(boolean throwValueNotChangedException) {
        this.throwValueNotChangedException = throwValueNotChangedException;
    }

    public boolean isThrowValueNotChangedException() {
        return this.throwValueNotChangedException;
    }
}
