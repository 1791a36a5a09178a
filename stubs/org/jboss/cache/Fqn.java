// Stand-in for JBoss Cache 3.x's Fqn (not served by the registry): a node path, equal by its elements.
package org.jboss.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fqn<E> {

	private final List<E> elements;

	private Fqn(List<E> elements) {
		this.elements = elements;
	}

	/** "/a/b" gives the path a, b; "/" or "" the root. */
	public static Fqn<String> fromString(String path) {
		List<String> elements = new ArrayList<String>();
		for (String element : Arrays.asList(path.split("/"))) {
			if (element.length() > 0) {
				elements.add(element);
			}
		}
		return new Fqn<String>(elements);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Fqn) && elements.equals(((Fqn<?>) o).elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (E element : elements) {
			sb.append('/').append(element);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}
}
