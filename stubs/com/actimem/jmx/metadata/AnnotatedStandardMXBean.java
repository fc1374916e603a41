// Stand-in for the actimem JMX metadata helper (not served by any registry).
package com.actimem.jmx.metadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * An MXBean whose MBean info carries the {@link Name} and {@link Description} annotations of its
 * interface: parameter names and descriptions, operation and attribute descriptions.
 */
public class AnnotatedStandardMXBean extends StandardMBean {

	private final Class<?> mbeanInterface;

	/**
	 * @param implementation
	 *            the object implementing the interface
	 * @param mbeanInterface
	 *            the MXBean interface
	 * @param <T>
	 *            the interface type
	 * @throws NotCompliantMBeanException
	 *             if the interface is not a compliant MXBean interface
	 */
	public <T> AnnotatedStandardMXBean(T implementation, Class<T> mbeanInterface) throws NotCompliantMBeanException {
		super(implementation, mbeanInterface, true);
		this.mbeanInterface = mbeanInterface;
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		String name = info.getName();
		for (String prefix : new String[] { "get", "is", "set" }) {
			for (Method method : mbeanInterface.getMethods()) {
				if (method.getName().equals(prefix + name)) {
					Description description = method.getAnnotation(Description.class);
					if (description != null) {
						return description.value();
					}
				}
			}
		}
		return super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		Method method = findMethod(info);
		Description description = method != null ? method.getAnnotation(Description.class) : null;
		return description != null ? description.value() : super.getDescription(info);
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Name name = findParameterAnnotation(op, sequence, Name.class);
		return name != null ? name.value() : super.getParameterName(op, param, sequence);
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Description description = findParameterAnnotation(op, sequence, Description.class);
		return description != null ? description.value() : super.getDescription(op, param, sequence);
	}

	private <A extends Annotation> A findParameterAnnotation(MBeanOperationInfo op, int sequence, Class<A> type) {
		Method method = findMethod(op);
		if (method == null || sequence >= method.getParameterCount()) {
			return null;
		}
		for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
			if (type.isInstance(annotation)) {
				return type.cast(annotation);
			}
		}
		return null;
	}

	/**
	 * Finds the interface method of an operation by name and parameter count (the interfaces this
	 * helper serves do not overload an operation with the same parameter count).
	 */
	private Method findMethod(MBeanOperationInfo op) {
		for (Method method : mbeanInterface.getMethods()) {
			if (method.getName().equals(op.getName()) && method.getParameterCount() == op.getSignature().length) {
				return method;
			}
		}
		return null;
	}
}
