/*
 * Holds the fixed set of element kinds that count as authorization subjects: users, user groups
 * and user circles.
 */
package de.vw.exam.shared.ws1.authorization.devel;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * The element kinds of the authorization objects (subjects rights are assigned to).
 */
public final class AUObjectKindUtil {

	/** Users, user groups and user circles; not modifiable. */
	public static final Set<ElementKind> AU_ALL = Collections
			.unmodifiableSet(EnumSet.of(ElementKind.USER, ElementKind.USER_GROUP, ElementKind.USER_CIRCLE));

	/**
	 * No instances. The class only holds the constant.
	 */
	private AUObjectKindUtil() {
	}
}
