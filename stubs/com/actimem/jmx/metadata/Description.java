// Stand-in for the actimem JMX metadata helper (not served by any registry).
package com.actimem.jmx.metadata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description of an MBean attribute, operation or parameter as shown by JMX clients.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface Description {

	/**
	 * @return the text
	 */
	String value();
}
