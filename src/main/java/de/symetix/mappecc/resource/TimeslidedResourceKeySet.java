/*
 * Holds a set of ResourceKey and forwards the collection operations to it, adding a validity
 * window. The no-argument constructor wraps a new empty HashSet with the widest window, matching
 * the initial bounds of TimeslideInfos. The other constructor keeps the given set by reference, so
 * changes made through either view show in both. TimeslideUtils reads the window through the
 * getters.
 */
package de.symetix.mappecc.resource;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * special set that specifies valid-from/-until properties as well.
 */
public class TimeslidedResourceKeySet implements Set<ResourceKey> {
	private Set<ResourceKey> baseSet;
	private Date validFrom;
	private Date validUntil;

    public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	/**
	 * No argument is checked; null dates are stored as they are and treated as matching only null
	 * in equals.
	 */
	public TimeslidedResourceKeySet(Set<ResourceKey> baseSet, Date validFrom, Date validUntil) {
		super();
		this.baseSet = baseSet;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
	}

	public TimeslidedResourceKeySet() {
		super();
		this.baseSet = new HashSet<ResourceKey>();
		this.validFrom = TimeslideUtils.earliestDate;
		this.validUntil = TimeslideUtils.latestDate;
	}

	@Override
    public boolean equals(Object obj) {
		boolean result = false;
		if ((obj != null) && (obj instanceof TimeslidedResourceKeySet)) {
			TimeslidedResourceKeySet other = (TimeslidedResourceKeySet) obj;
			// Equal only to another TimeslidedResourceKeySet with equal dates and equal contents,
			// so a plain Set holding the same keys compares unequal from this side.
			if ((this.validFrom == null ? other.validFrom == null : ((other.validFrom != null) && this.validFrom.equals(other.validFrom))) &&
				(this.validUntil == null ? other.validUntil == null : ((other.validUntil != null) && this.validUntil.equals(other.validUntil))) &&
				(this.baseSet == null ? other.baseSet == null : ((other.baseSet != null) && this.baseSet.equals(other.baseSet))))
			{
				result = true;
			}
		}
		return result;
    }

	@Override
	public int size() {
		return baseSet.size();
	}

	@Override
	public boolean isEmpty() {
		return baseSet.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return baseSet.contains(o);
	}

	@Override
	public Iterator<ResourceKey> iterator() {
		return baseSet.iterator();
	}

	@Override
	public Object[] toArray() {
		return baseSet.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return baseSet.toArray(a);
	}

	@Override
	public boolean add(ResourceKey e) {
		return baseSet.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return baseSet.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return baseSet.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends ResourceKey> c) {
		return baseSet.addAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return baseSet.retainAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return baseSet.removeAll(c);
	}

	@Override
	public void clear() {
		baseSet.clear();
	}

	@Override
    public int hashCode() {
		// Hashes only the keys, which stays consistent with equals, but sets that differ only in
		// their window hash alike.
		return baseSet.hashCode();
    }
}
