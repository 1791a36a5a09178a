/*
 * Node in the tree of resource directories that ResourceDirectoryFinder builds. It holds the
 * directory, the JEXL criterion and priority expressions compiled from the directory's property
 * file, an optional validity window, and the child nodes. Each of criterion, priority, the two
 * dates and children is null when it is not given.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.jexl2.Expression;

public class ResourceDirectory {

	private final File directory;
	private final Expression criterion;
	private final Expression priorityExpression;
	/**
	 * Null when the directory had no included subdirectory. The list can be empty if every
	 * subdirectory failed to load, and it can be replaced through setChildren.
	 */
	private List<ResourceDirectory> children;
	private Date validFrom;
	private Date validUntil;

	public ResourceDirectory(File directory, Expression criterion,
			Expression priorityExpression, 	List<ResourceDirectory> children, Date validFrom, Date validUntil) {
		this.directory = directory;
		this.criterion = criterion;
		this.priorityExpression = priorityExpression;
		this.children = children;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
	}

	public List<ResourceDirectory> getChildren() {
		return children;
	}

	public void setChildren(List<ResourceDirectory> children) {
		this.children = children;
	}

	public File getDirectory() {
		return directory;
	}

	public Expression getCriterion() {
		return criterion;
	}

	public Expression getPriorityExpression() {
		return priorityExpression;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

}
