package de.vw.exam.server.shared.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a business method: the class level {@link ExamInterceptors} do not run for this method, only
 * the method's own.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExamExcludeClassInterceptors {
	// marker
}
