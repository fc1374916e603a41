// Stand-in for the actimem JMX metadata helper (not served by any registry).
package com.actimem.jmx.metadata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name of an MBean operation parameter as shown by JMX clients.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface Name {

	/**
	 * @return the text
	 */
	String value();
}
