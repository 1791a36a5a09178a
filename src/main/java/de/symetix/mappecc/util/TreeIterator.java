/*
 * Walks a tree depth-first in pre-order, asking the factory for an iterator over each returned
 * element's children and keeping one iterator per level on a stack. For a root A with children B
 * and C, where B has child D, the order is A, B, D, C.
 */
package de.symetix.mappecc.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class TreeIterator<T> implements Iterator<T> {

	public static class TreeIteratorFactory<T> implements IteratorFactory<T, T> {
		private IteratorFactory<T, T> innerFactory;

		public TreeIteratorFactory(IteratorFactory<T, T> innerFactory) {
			this.innerFactory = innerFactory;
		}

		public Iterator<T> createIterator(T t) {
			return new TreeIterator<T>(t, innerFactory);
		}
	}

	private Stack<Iterator<? extends T>> stack = new Stack<Iterator<? extends T>>();

	private IteratorFactory<T, T> iteratorFactory;

	public TreeIterator(T rootElement, IteratorFactory<T, T> iteratorFactory, boolean includeRootElement) {
		this.iteratorFactory = iteratorFactory;

		// Leaving out the root calls next() once, which consumes the root and pushes its children.
		stack.push(Collections.singletonList(rootElement).iterator());
		if (!includeRootElement) {
			next();
		}
	}

	public TreeIterator(T rootElement, IteratorFactory<T, T> iteratorFactory) {
		this(rootElement, iteratorFactory, false);
	}

	public boolean hasNext() {
		boolean result;
		while (true) {
			if (stack.size() > 0) {
				// Exhausted iterators are popped until one has elements, so hasNext climbs back to
				// parent levels.
				if (stack.peek().hasNext()) {
					result = true;
					break;
				} else {
					stack.pop();
				}
			} else {
				result = false;
				break;
			}
		}
		return result;
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		} else {
			Iterator<? extends T> iterator = stack.peek();
			T res = iterator.next();
			if (res != null) {
				// Null elements and null factory results are not expanded and count as leaves.
				Iterator<? extends T> nextIterator = iteratorFactory.createIterator(res);
				if (nextIterator != null) {
					stack.push(nextIterator);
				}
			}
			return res;
		}
	}

	@Override
	public void remove() {
		throw new RuntimeException("remove method is not suppoerted.");
	}

}
