/*
 * Pairs an annotated method argument with its value and its position in the argument list; the
 * string form of the value is left null by the constructor and filled in later through
 * setValueStr.
 */
package de.symetix.mappecc.resource.dynamic.handler;

import de.symetix.mappecc.resource.dynamic.ResourceKeyParam;

public class ResourceKeyParameter {

    private ResourceKeyParam annotation;
    private Object value;
    private int paramIndex;
    private String valueStr;

    public ResourceKeyParameter(ResourceKeyParam annotation, Object value, int paramIndex) {
        this.annotation = annotation;
        this.value = value;
        this.paramIndex = paramIndex;
    }

    public ResourceKeyParam getAnnotation() {
        return this.annotation;
    }

    public Object getValue() {
        return value;
    }

    public int getParamIndex() {
        return this.paramIndex;
    }

    public String getValueStr() {
        return this.valueStr;
    }

    public void setValueStr(String valueStr) {
        this.valueStr = valueStr;
    }
}
