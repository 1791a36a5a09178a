/*
 * Result of a resource lookup. It carries the key, the value and a valueSet flag that tells an
 * explicit null from no value, and a description of the source. It also carries the loader name, a
 * modification time in milliseconds, a validity window, and a link to the resource it overrides.
 * Following overriddenResource links gives a chain, which grows only through appendToEndOfChain.
 * equals compares the identifying fields but not the value or the chain. hashCode uses only the
 * key, so equal infos always hash alike.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;

public class ResourceInfo implements Serializable, ResourceValue {

    private final ResourceKey resourceKey;
    private final String additionalSpec;
	private final String loaderName;
	private final Object value;
	/**
	 * True with a null value means the value is set and explicitly null.
	 * ParameterizingResourceLoader treats false as not found.
	 */
	private final boolean valueSet;
    private final long lastUpdate;
    private final Date validFrom;
    private final Date validUntil;
    /**
     * The only mutable field, changed only through appendToEndOfChain.
     */
    private ResourceInfo overriddenResource;

	public ResourceInfo(
			ResourceKey resourceKey, String additionalSpec, String loaderName, Object value, boolean valueSet, long lastUpdate, Date validFrom, Date validUntil,
			ResourceInfo overriddenResource) {
		super();
		this.resourceKey = resourceKey;
		this.additionalSpec = additionalSpec;
		this.loaderName = loaderName;
		this.value = value;
		this.valueSet = valueSet;
		this.lastUpdate = lastUpdate;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.overriddenResource = overriddenResource;
	}

	/**
	 * A Reader or InputStream value is read to its end. A second call on the same stream gets only
	 * what remains; an InputStream is decoded with the platform default charset.
	 */
	public String getValueAsResourceString() throws IOException {
        Object value = getValue();
		return value == null ? null
				: value instanceof Reader ? IOUtils.toString((Reader) value)
						: value instanceof InputStream ? IOUtils.toString((InputStream) value)
								: StringUtils.toStringNullable(value);
	}

	@Override
	public int hashCode() {
		// A null key gives hash 0.
		return this.resourceKey == null ? 0 : this.resourceKey.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (this == obj) {
                result = true;
            } else if (obj instanceof ResourceInfo) {
                ResourceInfo other = (ResourceInfo) obj;
                // Value, valueSet and overriddenResource are left out, so two infos that differ
                // only in their value are equal.
                result = new EqualsBuilder()
						.append(this.resourceKey, other.resourceKey)
						.append(this.additionalSpec, other.additionalSpec)
						.append(this.loaderName, other.loaderName)
						.append(this.validFrom, other.validFrom)
						.append(this.validUntil, other.validUntil)
						.append(this.lastUpdate, other.lastUpdate)
						.isEquals();
            }
        }
        return result;
    }

    @Override
	public ResourceKey getResourceKey() {
		return this.resourceKey;
	}

	public String getAdditionalSpec() {
        return this.additionalSpec;
    }
    
	public String getLoaderName() {
		return this.loaderName;
	}
	
	public ResourceInfo getOverriddenResource() {
		return this.overriddenResource;
	}

	public Date getValidFrom() {
		return this.validFrom;
	}

	public Date getValidUntil() {
		return this.validUntil;
	}

	@Override
	public Object getValue() {
		return this.value;
	}

	public boolean isValueSet() {
		return this.valueSet;
	}

	/**
	 * Walks to the last link and attaches the given info there. Any chain the argument already
	 * carries stays behind it.
	 */
	public void appendToEndOfChain(ResourceInfo overriddenResource) {
		ResourceInfo cur = this;
		while (cur.getOverriddenResource() != null) {
			cur = cur.getOverriddenResource();
		}
		cur.overriddenResource = overriddenResource;
	}

	@Override
	public String toString() {
		// Prints the whole overridden chain recursively and shows lastUpdate as a Date.
		return "ResourceInfo [resourceKey=" + this.resourceKey + ", additionalSpec=" + this.additionalSpec + ", loaderName=" + this.loaderName + ", value=" + this.value + ", lastUpdate="
				+ new Date(this.lastUpdate) + ", overriddenResource=" + this.overriddenResource + ", validFrom=" + this.validFrom + ", validUntil=" + this.validUntil + "]";
	}

	@Override
    public long getLastUpdate() {
        return this.lastUpdate;
    }

}
