/*
 * Answers key lookups and key listings by asking each child loader in list order and merging their
 * answers. For a single key, the first child whose answer lies in the timeslide for the "now"
 * parameter and has a value set wins. Every child's answer still goes through TimeslideUtils, so
 * the returned validity window and update time reflect all children, not only the winner. Key
 * listings unite the in-timeslide key sets of all children, and update checks are passed on to
 * every child.
 */
package de.symetix.mappecc.resource;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ParameterizedResourceLoader#getResourceInfo(ResourceKey, Map)} that loads the resources
 * using a list of {@link ParameterizedResourceLoader}s. The first matching value found is used.
 * 
 */
public class CombinedResourceLoader implements ParameterizedResourceLoader {

    /**
     * Child loaders in lookup order. When null, lookups return a no-value info and key listings
     * return an empty set.
     */
    private List<ParameterizedResourceLoader> childResourceLoaders;

    @Override
    public boolean checkForUpdate() {
        boolean result = false;
        if (childResourceLoaders != null) {
            // The loop does not stop at the first true, so checkForUpdate is called on every
            // child.
            for (ParameterizedResourceLoader childResourceLoader : childResourceLoaders) {
                if (childResourceLoader.checkForUpdate()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.symetix.mappecc.resource.ParameterizedResourceLoader#getResourceInfo(de.symetix.mappecc.resource.ResourceKey,
     * java.util.Map)
     */
    @Override
    public ResourceInfo getResourceInfo(final ResourceKey resourceKey, final Map<String, Object> parameters) {
        if (resourceKey == null) {
            throw new IllegalArgumentException();
        }
        Date timestamp = null;
        if (parameters != null) {
            // The value under "now" is cast directly, so a non-Date value there fails with a
            // ClassCastException.
            timestamp = (Date) parameters.get("now");
        }

        if (timestamp == null) {
            throw new RuntimeException("Parameters including at least a value for the key 'de.symetix.mappecc.resource.parameterized.ParameterProvider.TIMESTAMP_KEY' are mandatory!");
        }

        TimeslideUtils.TimeslideInfos timeslideInfos = new TimeslideUtils.TimeslideInfos();

        ResourceInfo result = null;

        if (childResourceLoaders != null) {
            for (ParameterizedResourceLoader childResourceLoader : childResourceLoaders) {
                ResourceInfo curResourceInfo = childResourceLoader.getResourceInfo(resourceKey, parameters);

                // Called for every child, before and after a winner is found, so later children
                // still narrow the combined window and raise the latest update time.
                final boolean inTimeslide = TimeslideUtils.adaptTimeslideInfos(timeslideInfos, timestamp,
                        curResourceInfo);

                // use the first loader that has a value
                if (result == null && inTimeslide && curResourceInfo.isValueSet()) {
                    // Only the first match is kept. Example: with children A (no value), B (value)
                    // and C (value), B's value is returned, while C's dates still narrow the
                    // window.
                    result = curResourceInfo;
                }
            }
        }

        Date maxValidFrom = timeslideInfos.getMaxValidFrom();
        Date minValidUntil = timeslideInfos.getMinValidUntil();

        long latestUpdate = timeslideInfos.getLatestUpdate();

        ResourceInfo info;
        if (result == null) {
            // No child matched, but the result still carries the combined window and update time.
            info = buildNullValueResourceInfo(resourceKey, latestUpdate, maxValidFrom, minValidUntil);
        } else {
            // The winner's value and metadata are copied, with its own timestamps replaced by the
            // combined ones.
            info = new ResourceInfo(result.getResourceKey(), result.getAdditionalSpec(), result.getLoaderName(),
                    result.getValue(), result.isValueSet(), latestUpdate, maxValidFrom, minValidUntil,
                    result.getOverriddenResource());
        }
        return info;
    }

    private ResourceInfo buildNullValueResourceInfo(final ResourceKey resourceKey, final long lastUpdate,
            final Date validFrom, final Date validUntil) {
        return new ResourceInfo(resourceKey, null, null, null, false, lastUpdate, validFrom,
                validUntil, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.symetix.mappecc.resource.ParameterizedResourceLoader#getAllResourceKeys(java.util.Map)
     */
    @Override
    public TimeslidedResourceKeySet getAllResourceKeys(final Map<String, Object> parameters) {
        final TimeslidedResourceKeySet set;

        // Without children an empty set is returned, and the "now" parameter is not checked on
        // this path.
        if (childResourceLoaders == null) {
            set = new TimeslidedResourceKeySet();
        } else {
            Date timestamp = null;
            if (parameters != null) {
                timestamp = (Date) parameters.get("now");
            }

            if (timestamp == null) {
                throw new RuntimeException("Parameters including at least a value for the key 'de.symetix.mappecc.resource.parameterized.ParameterProvider.TIMESTAMP_KEY' are mandatory!");
            }

            boolean isCombinedResult = false;
            Set<ResourceKey> res = null;
            TimeslideUtils.TimeslideInfos timeslideInfos = new TimeslideUtils.TimeslideInfos();
            for (ParameterizedResourceLoader childResourceLoader : childResourceLoaders) {
                TimeslidedResourceKeySet loaderKeys = childResourceLoader.getAllResourceKeys(parameters);
                if (loaderKeys != null) {
                    final boolean inTimeslide = TimeslideUtils.adaptTimeslideInfos(timeslideInfos, timestamp,
                            loaderKeys);
                    if (inTimeslide) {

                        // The first in-timeslide set is used as it is, without copying.
                        if (res == null) {
                            // use the first loader that has a value
                            res = loaderKeys;
                        } else {
                            if (!isCombinedResult) {
                                // copy-on-write
                                res = new LinkedHashSet<ResourceKey>(res);
                                isCombinedResult = true;
                            }
                            res.addAll(loaderKeys);
                        }
                    }
                }
            }

            final Date maxValidFrom = timeslideInfos.getMaxValidFrom();
            final Date minValidUntil = timeslideInfos.getMinValidUntil();
            // res stays null when no child returned an in-timeslide set.
            set = new TimeslidedResourceKeySet(res, maxValidFrom, minValidUntil);
        }
        return set;
    }

    public List<ParameterizedResourceLoader> getChildResourceLoaders() {
        return childResourceLoaders;
    }

    public void setChildResourceLoaders(List<ParameterizedResourceLoader> childResourceLoaders) {
        this.childResourceLoaders = childResourceLoaders;
    }

}
