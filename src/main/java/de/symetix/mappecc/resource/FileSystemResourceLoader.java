/*
 * Resolves resources from a tree of directories that a ResourceDirectoryFinder builds for the
 * configured work path. Each lookup walks that tree parent first, then children. A directory whose
 * JEXL criterion is not TRUE against the request parameters is skipped together with its subtree.
 * Along the way each directory gets a priority, which is its parent's plus one unless an Integer
 * priority expression sets it, and a validity window narrowed from its ancestors. The value
 * loaders are asked at each visited directory; the hits are filtered by TimeslideUtils for the
 * "now" timestamp, and the highest priority wins, with ties broken by directory path. Directory
 * reads and value loading run under the read lock, and checkForUpdate hands the same lock to the
 * update consumer.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.EqualsUtils;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ParameterizedResourceLoader} that reads resources from a folder on the file system.
 * <p>
 * This implementation uses a {@link ResourceDirectoryFinder directory reader} , a {@link ResourceUpdateConsumer
 * resource updater} and a list of {@link FileSystemResourceValueLoader value reader}s to read from the file system.
 * A read lock is acquired while accessing the resources through the value readers.
 * </p>
 * 
 */
public class FileSystemResourceLoader implements ParameterizedResourceLoader {

    /**
     * Set in the JEXL context before a directory's criterion and priority expression are
     * evaluated, so both can use the current priority. A request parameter with this name is
     * overwritten.
     */
    private static final String PRIORITY_JEXL_VARIABLE_NAME = "priority";

    /**
     * Wraps the commons-logging log for this class. Calls to the finder and to JEXL are followed
     * by a rethrow of any recorded warn, error or fatal entry, and the record is cleared
     * afterwards.
     */
    private static final CatchWarnOrErrorOrFatalLog LOG = new CatchWarnOrErrorOrFatalLog(LogFactory.getLog(FileSystemResourceLoader.class));

    private ResourceDirectoryFinder resourceDirectoryFinder;

    private ResourceUpdateConsumer updateConsumer;

    private List<FileSystemResourceValueLoader> valueLoaders;

    private String workDirectoryPath;

    /**
     * Lookups and key listings hold its read lock while reading directories and values.
     * checkForUpdate passes the lock object itself to the update consumer.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Loads the {@link ResourceDirectory} instances that apply to the given work directory.
     * 
     * @param workDirectoryPath
     * @return Returns a {@link ResourceDirectory} instance describing the folder structure to be used for resource
     *         value lookup.
     */
    private ResourceDirectory readResourceDirectories(final String workDirectoryPath) {
        ResourceDirectory result;
        try {
            // The directory tree is read again on each lookup and key listing, with the finder
            // deciding what it returns.
            result = resourceDirectoryFinder.readResourceDirectories(workDirectoryPath);
            LOG.throwLastWarnOrErrorOrFatalAsRuntimeException();
        } finally {
            // Runs even when the rethrow above fires, so a recorded entry cannot carry over into a
            // later call.
            LOG.resetLastWarnOrErrorOrFatal();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.symetix.mappecc.resource.ParameterizedResourceLoader#getResourceInfo(de.symetix.mappecc.resource.ResourceKey ,
     * java.util.Map)
     */
    @Override
    public ResourceInfo getResourceInfo(final ResourceKey resourceKey, final Map<String, Object> parameters) {
        Date timestamp = null;
        if (parameters != null) {
            timestamp = (Date) parameters.get("now");
        }

        if (timestamp == null) {
            // A null parameter map, a missing value or a null value under "now" all end the lookup
            // here, before the lock is taken.
            throw new RuntimeException("Parameters including at least a value for the key 'de.symetix.mappecc.resource.ParameterProvider.TIMESTAMP_KEY' are mandatory!");
        }

        // Filled by the visitor while the read lock is held, then ranked after the lock is
        // released.
        final LinkedList<ResourceSpec> foundSpecs = new LinkedList<ResourceSpec>();
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final ResourceDirectory resourceDirectory = readResourceDirectories(workDirectoryPath);
            // For each visited directory, the visitor records one spec per value loader hit,
            // tagged with that directory's priority and absolute path.
            visit(resourceDirectory, parameters, new Visitor() {
                @Override
                public void visit(final ResourceDirectory resourceDirectory, final int priority, final Date validFrom,
                        final Date validUntil) {
                    // The validity dates passed here are the ones narrowed along the path from the
                    // root.
                    final Collection<ResourceInfo> resourceInfos = getResourceInfoInDir(resourceKey,
                            resourceDirectory.getDirectory(), validFrom, validUntil);
                    if (resourceInfos != null) {
                        for (ResourceInfo resourceInfo : resourceInfos) {
                            foundSpecs.add(new ResourceSpec(priority, resourceDirectory.getDirectory()
                                    .getAbsolutePath(), resourceInfo));
                        }
                    }
                }
            }, timestamp);
        } finally {
            readLock.unlock();
        }
        ResourceInfo info;
        final TimeslideUtils.TimeslideInfos timeslideInfos = new TimeslideUtils.TimeslideInfos();
        // Nothing was found, so the no-value info carries the values of a fresh TimeslideInfos.
        if (foundSpecs.isEmpty()) {
            info = buildNullValueResourceInfo(resourceKey, timeslideInfos.getLatestUpdate(),
                    timeslideInfos.getMaxValidFrom(), timeslideInfos.getMinValidUntil());
        } else {
            // Ordered by ResourceSpec.compareTo: highest priority first, then by path. Specs with
            // equal priority and path are equal here, so when two value loaders both find the key
            // in one directory, TreeSet.add keeps only the first loader's result.
            SortedSet<ResourceSpec> res = new TreeSet<ResourceSpec>();

            for (ResourceSpec spec : foundSpecs) {
                if (spec.getValue() != null) {
                    final ResourceInfo curResourceInfo = spec.getValue();
                    // Every in-timeslide spec narrows the window and raises the update time, not
                    // only the one that wins.
                    final boolean inTimeslide = TimeslideUtils.adaptTimeslideInfos(timeslideInfos, timestamp,
                            curResourceInfo);
                    if (inTimeslide) {
                        res.add(spec);
                    }
                }
            }

            final Date maxValidFrom = timeslideInfos.getMaxValidFrom();
            final Date minValidUntil = timeslideInfos.getMinValidUntil();

            final long latestUpdate = timeslideInfos.getLatestUpdate();
            if (res.isEmpty()) {
                info = buildNullValueResourceInfo(resourceKey, latestUpdate, maxValidFrom, minValidUntil);
            } else {
                // Example: the root has priority 0 and a child directory has priority 1; if both
                // hold the key, the child's result is returned, with the combined window and
                // update time.
                final ResourceInfo priorityWinner = res.first().getValue();
                info = new ResourceInfo(priorityWinner.getResourceKey(), priorityWinner.getAdditionalSpec(),
                        priorityWinner.getLoaderName(), priorityWinner.getValue(), priorityWinner.isValueSet(),
                        latestUpdate, maxValidFrom, minValidUntil, priorityWinner.getOverriddenResource());
            }
        }
        return info;
    }

    private ResourceInfo buildNullValueResourceInfo(final ResourceKey resourceKey, final long lastUpdate,
            final Date validFrom, final Date validUntil) {
        return new ResourceInfo(resourceKey, null, null, null, false, lastUpdate,
                validFrom, validUntil, null);
    }

    /**
     * Returns null instead of an empty list when no loader finds the key, and the visitor checks
     * for that. Loaders are asked in list order.
     */
    private Collection<ResourceInfo> getResourceInfoInDir(final ResourceKey resourceKey, final File directory,
            final Date validFrom, final Date validUntil) {
        LinkedList<ResourceInfo> res;
        if (valueLoaders == null) {
            res = null;
        } else {
            res = null;
            for (FileSystemResourceValueLoader valueLoader : valueLoaders) {
                final ResourceInfo resourceInfo = valueLoader.loadResourceValue(resourceKey, directory,
                        validFrom, validUntil);
                if (resourceInfo != null) {
                    if (res == null) {
                        res = new LinkedList<ResourceInfo>();
                        res.add(resourceInfo);
                    } else {
                        res.add(resourceInfo);
                    }
                }
            }

        }
        return res;
    }

    private void visit(final ResourceDirectory resourceDirectory, final Map<String, Object> parameters,
            final Visitor visitor, final Date timestamp) {
        // The parameters are copied into a new context, so setting the priority variable later
        // never touches the caller's map.
        JexlContext context = new MapContext();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                context.set(entry.getKey(), entry.getValue());
            }
        }

        // The root starts at priority 0 and has no inherited validity bounds.
        visit(resourceDirectory, context, 0, visitor, timestamp, null, null);
    }

    private static interface Visitor {
        void visit(final ResourceDirectory resourceDirectory, final int priority, final Date validFrom,
                final Date validUntil);
    }

    /**
     * One context is shared by the whole walk. The priority variable is set again on entry to each
     * directory, so siblings do not see a value left by a deeper directory.
     */
    private void visit(final ResourceDirectory resourceDirectory, final JexlContext context,
            final int priority, final Visitor visitor, final Date timestamp, final Date validFrom,
            final Date validUntil) {
        if (resourceDirectory != null) {
            int curPriority = priority;
            context.set(PRIORITY_JEXL_VARIABLE_NAME, curPriority);

            final Expression criterion = resourceDirectory.getCriterion();
            if (criterion != null) {
                Object isValid = evaluateExpression(context, criterion);
                // A non-Boolean result, or null from a failed evaluation, counts as not matching.
                // The return skips both the visitor call and all children of this directory.
                if (!Boolean.TRUE.equals(isValid)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Omitting directory " + resourceDirectory.getDirectory() + " with criterion "
                                + resourceDirectory.getCriterion() + " for parameters " + context + ".");
                    }
                    return;
                }
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Visitting directory " + resourceDirectory.getDirectory() + " with criterion "
                        + resourceDirectory.getCriterion() + " for parameters " + context + ".");
            }

            final Expression priorityExpression = resourceDirectory.getPriorityExpression();
            if (priorityExpression != null) {
                final Object newPriorityObj = evaluateExpression(context, priorityExpression);
                // Only an Integer is accepted. Any other type is logged and the incoming priority
                // is kept. It goes to the plain log: a warning kept in LOG would be rethrown by
                // the next evaluation or lookup.
                if (newPriorityObj instanceof Integer) {
                    // The new priority replaces the incoming one for this directory and is the
                    // base for its children.
                    curPriority = ((Integer) newPriorityObj).intValue();
                } else {
                    LogFactory.getLog(FileSystemResourceLoader.class).warn("Priority expression returned incorrect type: " + newPriorityObj);
                }
            }

            Date curValidFrom = validFrom;
            Date curValidUntil = validUntil;
            // The window only narrows: a later validFrom and an earlier validUntil replace
            // inherited ones. Example: if the parent ends at T2 and the child at an earlier T1,
            // the child and its subtree use T1; if the child ends at a later T3, T2 is kept.
            if (timestamp != null) {
                if (resourceDirectory.getValidFrom() != null) {
                    if ((curValidFrom == null) || curValidFrom.before(resourceDirectory.getValidFrom())) {
                        curValidFrom = resourceDirectory.getValidFrom();
                    }
                }
                if (resourceDirectory.getValidUntil() != null) {
                    if ((curValidUntil == null) || curValidUntil.after(resourceDirectory.getValidUntil())) {
                        curValidUntil = resourceDirectory.getValidUntil();
                    }
                }
            }

            // Called after the criterion passes and before any child is visited, so the parent's
            // hits are recorded first.
            visitor.visit(resourceDirectory, curPriority, curValidFrom, curValidUntil);

            // iterate children
            final List<ResourceDirectory> children = resourceDirectory.getChildren();
            if (children != null) {
                for (ResourceDirectory child : children) {
                    // Children start from this directory's effective priority plus one, so a
                    // deeper directory outranks its ancestors unless its priority expression sets
                    // a lower value.
                    visit(child, context, curPriority + 1, visitor, timestamp, curValidFrom, curValidUntil);
                }
            }
        }
    }

    /**
     * Evaluates one expression and returns null when JEXL throws, which callers treat as a failed
     * criterion or a wrong priority type.
     */
    private Object evaluateExpression(final JexlContext context, final Expression expression) {
        final Object result;
        try {
            result = expression.evaluate(context);
            // A warning or error logged during evaluation is rethrown here as a RuntimeException.
            LOG.throwLastWarnOrErrorOrFatalAsRuntimeException();
        } catch (JexlException e) {
            LOG.warn("Couldn't evaluate JEXL expression. Ignoring folder.",
                    e);
            return null;
        } finally {
            // Clears the warning that the catch block has just logged, so it is not rethrown by a
            // later call.
            LOG.resetLastWarnOrErrorOrFatal();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.symetix.mappecc.resource.ParameterizedResourceLoader#checkForUpdate()
     */
    @Override
    public boolean checkForUpdate() {
        boolean result = false;
        if (updateConsumer != null) {
            // Without an update consumer there is never an update to report.
            result = updateConsumer.checkForUpdate(lock);
        }
        if (result) {
            // Only when an update is reported are the finder and every non-null value loader made
            // to refresh.
            if (resourceDirectoryFinder != null) {
                resourceDirectoryFinder.forceUpdate();
            }
            if (valueLoaders != null) {
                for (FileSystemResourceValueLoader valueLoader : valueLoaders) {
                    if (valueLoader != null) {
                        valueLoader.forceUpdate();
                    }
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.symetix.mappecc.resource.ParameterizedResourceLoader#getAllResourceKeys(java.util.Map)
     */
    @Override
    public TimeslidedResourceKeySet getAllResourceKeys(final Map<String, Object> parameters) {

        Date timestamp = null;
        if (parameters != null) {
            timestamp = (Date) parameters
                    .get("now");
        }

        if (timestamp == null) {
            // Same requirement as for single lookups: the "now" Date must be present.
            throw new RuntimeException("Parameters including at least a value for the key 'de.symetix.mappecc.resource.parameterized.ParameterProvider.TIMESTAMP_KEY' are mandatory!");
        }

        final Lock readLock = lock.readLock();
        readLock.lock();
        final Set<ResourceKeySpec> foundKeys;
        try {
            final ResourceDirectory resourceDirectory = readResourceDirectories(workDirectoryPath);
            foundKeys = new HashSet<ResourceKeySpec>();

            visit(resourceDirectory, parameters, new Visitor() {
                @Override
                public void visit(final ResourceDirectory resourceDirectory, final int priority,
                        final Date validFrom, final Date validUntil) {
                    // Keys are collected per directory, each tagged with that directory's narrowed
                    // window.
                    addAllResourceKeys(foundKeys, resourceDirectory.getDirectory(), validFrom, validUntil);
                }
            },
                    timestamp
                    );
        } finally {
            readLock.unlock();
        }

        final TimeslideUtils.TimeslideInfos timeslideInfos = new TimeslideUtils.TimeslideInfos();

        final TimeslidedResourceKeySet set;

        if (foundKeys.isEmpty()) {
            // With no keys found, an empty set is returned and no timeslide data is added.
            set = new TimeslidedResourceKeySet();
        } else {
            final Set<ResourceKey> res = new HashSet<ResourceKey>();
            for (final ResourceKeySpec spec : foundKeys) {

                // Each spec narrows the returned window, and only the keys of in-timeslide specs
                // are kept.
                final boolean inTimeslide = TimeslideUtils.adaptTimeslideInfos(timeslideInfos, timestamp,
                        spec);
                if (inTimeslide) {
                    res.add(spec.getResourceKey());
                }
            }
            final Date maxValidFrom = timeslideInfos.getMaxValidFrom();
            final Date minValidUntil = timeslideInfos.getMinValidUntil();
            set = new TimeslidedResourceKeySet(res, maxValidFrom, minValidUntil);
        }
        return set;
    }

    /**
     * Keys from all value loaders are first merged into one set per directory, so a key found by
     * several loaders gives one spec for that directory.
     */
    private void addAllResourceKeys(final Set<ResourceKeySpec> res, final File directory,
            final Date validFrom, final Date validUntil) {
        if (valueLoaders != null) {
            final Set<ResourceKey> directoryKeys = new HashSet<ResourceKey>();
            for (Iterator<FileSystemResourceValueLoader> valueLoaderIterator = valueLoaders.iterator(); valueLoaderIterator
                    .hasNext();) {
                final FileSystemResourceValueLoader valueLoader = valueLoaderIterator.next();
                // Each loader adds its keys to the shared set for this directory, not to a set of
                // its own.
                valueLoader.findAllResourceKeys(directory, directoryKeys);
            }

            for (final Iterator<ResourceKey> keyIterator = directoryKeys.iterator(); keyIterator.hasNext();) {
                final ResourceKey key = keyIterator.next();
                // Every key of the directory gets the same validity window.
                res.add(new ResourceKeySpec(key, validFrom, validUntil));
            }
        }
    }

    /**
     * @return the workDirectoryPath
     */
    public String getWorkDirectoryPath() {
        return workDirectoryPath;
    }

    /**
     * @param workDirectoryPath the workDirectoryPath to set
     */
    public void setWorkDirectoryPath(String workDirectoryPath) {
        this.workDirectoryPath = workDirectoryPath;
    }

    /**
     * @return the resourceDirectoryFinder
     */
    public ResourceDirectoryFinder getResourceDirectoryFinder() {
        return resourceDirectoryFinder;
    }

    /**
     * @param resourceDirectoryFinder the resourceDirectoryFinder to set
     */
    public void setResourceDirectoryFinder(ResourceDirectoryFinder resourceDirectoryFinder) {
        this.resourceDirectoryFinder = resourceDirectoryFinder;
    }

    /**
     * @return the valueLoaders
     */
    public List<FileSystemResourceValueLoader> getValueLoaders() {
        return valueLoaders;
    }

    /**
     * @param valueLoaders the valueLoaders to set
     */
    public void setValueLoaders(List<FileSystemResourceValueLoader> valueLoaders) {
        this.valueLoaders = valueLoaders;
    }

    /**
     * Sets the {@link ResourceUpdateConsumer}.
     * 
     * @param updateConsumer
     */
    public void setUpdateConsumer(ResourceUpdateConsumer updateConsumer) {
        this.updateConsumer = updateConsumer;
    }

    /**
     * Ranking entry for one hit: the directory priority, the directory's absolute path and the
     * loaded info.
     */
    private static class ResourceSpec implements Comparable<ResourceSpec> {
        public final int priority;
        public final String path;
        private final ResourceInfo value;

        public ResourceSpec(final int priority, final String path, final ResourceInfo value) {
            super();
            this.priority = priority;
            this.path = path;
            this.value = value;
        }

        public ResourceInfo getValue() {
            return value;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(ResourceSpec other) {
            // higher priority value comes first
            int res = -EqualsUtils.compare(priority, other.priority);
            // Equal priorities are ordered by path, so the result does not depend on the order in
            // which hits were found.
            if (res == 0) {
                res = EqualsUtils.compare(path, other.path);
            }
            return res;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // A constant hash keeps hashCode consistent with equals, which compares only priority
            // and path.
            return 0;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Two specs are equal when they have the same class, priority and path; the loaded
            // value is not compared.
            return this == obj || obj != null && getClass() == obj.getClass()
                    && compareTo((ResourceSpec) obj) == 0;
        }

    }

}
