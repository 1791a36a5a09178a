/*
 * Reads and writes JavaBean properties by name through the java.beans Introspector.
 * getPropertyValue and setPropertyValue resolve the bean's runtime class to its BeanInfo, scan its
 * property descriptors for an exact name match, then invoke the descriptor's read or write method
 * reflectively. Lookup failures become IntrospectionException and null arguments
 * IllegalArgumentException, while exceptions thrown by the accessor itself arrive wrapped in
 * InvocationTargetException.
 */
package de.symetix.mappecc.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provide convenience methods for introspection at runtime.
 * 
 */
public final class IntrospectionUtils {

	private IntrospectionUtils() {
		/* private Utility class */
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static BeanInfo getBeanInfo(Class beanClass) throws IntrospectionException {
		// Null is rejected here, so every caller below fails with IllegalArgumentException rather
		// than inside the Introspector.
		if (beanClass == null) {
			throw new IllegalArgumentException();
		}
		return Introspector.getBeanInfo(beanClass);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static PropertyDescriptor[] getPropertyDescriptors(Class beanClass) throws IntrospectionException {
		BeanInfo beanInfo = getBeanInfo(beanClass);
		return (beanInfo == null) ? null : beanInfo.getPropertyDescriptors();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static PropertyDescriptor getPropertyDescriptor(Class beanClass, String attributeName) throws IntrospectionException {
		PropertyDescriptor[] propertyDescriptors = getPropertyDescriptors(beanClass);
		if (propertyDescriptors != null) {
			for (PropertyDescriptor descriptor : propertyDescriptors) {
				// Names compare case-sensitively and the first match wins; attributeName must be
				// non-null once any descriptor is present.
				if ((descriptor != null) && (attributeName.equals(descriptor.getName()))) {
					return descriptor;
				}
			}
			// Null means no property of that name; the public accessors turn it into an
			// IntrospectionException.
			return null;
		} else {
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object getPropertyValue(Object bean, String attributeName) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		if ((bean == null) || (attributeName == null)) {
			throw new IllegalArgumentException();
		}
		// The runtime class is used, so properties declared by a subclass are found even when the
		// bean is passed as its supertype.
		Class beanClass = bean.getClass();
		PropertyDescriptor propertyDescriptor = getPropertyDescriptor(beanClass, attributeName);
		if (propertyDescriptor == null) {
			throw new IntrospectionException("Specified property not found.");
		}
		Method accessMethod = propertyDescriptor.getReadMethod();
		if (accessMethod == null) {
			throw new IntrospectionException("Specified property has no read method.");
		}
		// A null argument array calls the no-argument getter; a primitive result comes back boxed.
		return accessMethod.invoke(bean, (Object[]) null);
	}

	/**
	 * Sets the value of the named property on the given bean via its write method.
	 * 
	 * @param bean
	 * @param attributeName
	 * @param value
	 * @throws IntrospectionException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void setPropertyValue(Object bean, String attributeName, Object value) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
		if ((bean == null) || (attributeName == null)) {
			throw new IllegalArgumentException();
		}
		Class beanClass = bean.getClass();
		PropertyDescriptor propertyDescriptor = getPropertyDescriptor(beanClass, attributeName);
		if (propertyDescriptor == null) {
			throw new IntrospectionException("Specified property not found.");
		}
		Method accessMethod = propertyDescriptor.getWriteMethod();
		if (accessMethod == null) {
			throw new IntrospectionException("Specified property has no write method.");
		}
		// The write method takes one argument; a value of the wrong type, or null for a primitive
		// property, makes invoke throw IllegalArgumentException.
		accessMethod.invoke(bean, value);
	}

}
