// Stand-in for the actimem JMX metadata helper (not served by any registry).
package com.actimem.jmx.metadata;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * An MXBean whose MBean info carries the {@link Name} and {@link Description} annotations of its
 * interface: parameter names and descriptions, operation and attribute descriptions, and the
 * description of the interface itself.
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
	protected String getDescription(MBeanInfo info) {
		Description description = mbeanInterface.getAnnotation(Description.class);
		return description != null ? description.value() : super.getDescription(info);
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
	 * Finds the interface method of an operation by name and parameter count; among overloads of
	 * the same count, the Java types recorded in the parameters' "originalType" descriptor field
	 * decide.
	 */
	private Method findMethod(MBeanOperationInfo op) {
		MBeanParameterInfo[] params = op.getSignature();
		List<Method> candidates = new ArrayList<Method>();
		for (Method method : mbeanInterface.getMethods()) {
			if (method.getName().equals(op.getName()) && method.getParameterCount() == params.length) {
				candidates.add(method);
			}
		}
		if (candidates.size() <= 1) {
			return candidates.isEmpty() ? null : candidates.get(0);
		}
		for (Method method : candidates) {
			boolean matches = true;
			for (int i = 0; i < params.length && matches; i++) {
				String type = originalType(params[i]);
				matches = type.equals(method.getGenericParameterTypes()[i].getTypeName());
			}
			if (matches) {
				return method;
			}
		}
		return candidates.get(0);
	}

	private static String originalType(MBeanParameterInfo param) {
		Descriptor descriptor = param.getDescriptor();
		Object type = descriptor != null ? descriptor.getFieldValue("originalType") : null;
		return type != null ? type.toString() : param.getType();
	}
}
