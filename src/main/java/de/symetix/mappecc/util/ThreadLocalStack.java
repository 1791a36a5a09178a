package de.symetix.mappecc.util;

import java.util.Stack;

/**
 * Each thread can have his own stack which can be filled, ignoring the other thread's pushes.
 */
public class ThreadLocalStack<T> {

	private final ThreadLocal<Stack<T>> stacks = new ThreadLocal<Stack<T>>();

	/**
	 * Created on first use for each thread. Calling peek or pop on an empty stack throws
	 * EmptyStackException.
	 */
	private Stack<T> getCurrentStack() {
		Stack<T> stack = stacks.get();
		if (stack == null) {
			stack = new Stack<T>();
			stacks.set(stack);
		}
		return stack;
	}

	public void push(T item) {
		getCurrentStack().push(item);
	}

	public T peek() {
		return getCurrentStack().peek();
	}

	public T pop() {
		return getCurrentStack().pop();
	}

}
