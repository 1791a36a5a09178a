/*
 * Pairs a resource key with an optional validity window. All three values are fixed at
 * construction and may be null.
 */
package de.symetix.mappecc.resource;

import java.util.Date;

public class ResourceKeySpec {
	
	private ResourceKey resourceKey;
	private Date validFrom;
	private Date validUntil;
	
	public ResourceKeySpec(ResourceKey resourceKey, Date validFrom, Date validUntil) {
		this.resourceKey = resourceKey;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
	}

	public ResourceKey getResourceKey() {
		return resourceKey;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

}
