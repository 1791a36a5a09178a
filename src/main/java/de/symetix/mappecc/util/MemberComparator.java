package de.symetix.mappecc.util;

import java.util.Comparator;

/**
 * Used to compare a specific member of an object.
 * 
 * @param <TElement>
 *            type of the compared objects
 * @param <TMember>
 *            type of the compared member
 */
public class MemberComparator<TElement, TMember> implements Comparator<TElement> {

	private final Getter<TElement, TMember> getter;
	/** may remain 'null' */
	private final Comparator<TMember> memberComparator;

	public MemberComparator(Getter<TElement, TMember> getter, Comparator<TMember> memberComparator) {
		super();
		this.getter = getter;
		this.memberComparator = memberComparator;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(TElement x, TElement y) {
		TMember xMember = nullSafeGet(x);
		TMember yMember = nullSafeGet(y);
		// Without memberComparator, the member must implement Comparable. A null element gives a
		// null member, which then throws NullPointerException as the receiver.
		return memberComparator != null ? memberComparator.compare(xMember, yMember) : ((Comparable<TMember>) xMember).compareTo(yMember);
	}

	private TMember nullSafeGet(TElement x) {
		return x == null ? null : getter.get(x);
	}

}
