package de.vw.exam.server.shared.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the interceptors of a bean class (for all its business methods) or of a business method,
 * like <code>javax.interceptor.Interceptors</code>. Class interceptors run first (those of a
 * superclass before those of its subclass), then the method's, each in the listed order; an
 * interceptor listed twice runs once. An interceptor class has a no-argument constructor and one
 * <code>@AroundInvoke</code> method; its <code>@EJB</code> and <code>@Inject</code> fields are
 * filled from JNDI. The module's default interceptor {@link ExamInterceptorDispatcher} (bound to
 * every bean in <code>META-INF/ejb-jar.xml</code>) makes the annotation take effect.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ExamInterceptors {

	/**
	 * @return the interceptor classes, in the order they run
	 */
	Class<?>[] value();
}
