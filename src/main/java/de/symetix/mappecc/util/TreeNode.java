/*
 * Gives a tree node's element and its child nodes.
 */
package de.symetix.mappecc.util;

import java.util.List;

public interface TreeNode<T> {

	public T getElement();

	public List<? extends TreeNode<T>> getChildren();

}
