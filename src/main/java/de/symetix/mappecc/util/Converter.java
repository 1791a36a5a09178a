/*
 * Single function from a source value to a target value.
 */
package de.symetix.mappecc.util;

public interface Converter<T_Src, T_Trg> {
	T_Trg convert(T_Src src);
}
