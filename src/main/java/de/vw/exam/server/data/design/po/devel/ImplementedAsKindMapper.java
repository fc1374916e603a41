/*
 * Translates the stored XmImplementedAsKind into the client-facing enums and back. Each method
 * compares by identity against a few constants and returns a fallback for everything else, so a
 * null argument also gets the fallback rather than an exception. The mappings are not inverse to
 * each other: ACTIVITY_DIAGRAM maps to JAVA, and JAVA maps back to NOT_IMPLEMENTED_HERE.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;

/** Maps how an operation or flow is implemented to the kinds the clients see. */
public final class ImplementedAsKindMapper {

	private ImplementedAsKindMapper() {
		// utility
	}

	/** @return the kind of the serialized diagram implementing the flow, null for no diagram */
	public static ElementKind map2ElementKind(final XmImplementedAsKind implementedAs) {
		// Only the two diagram kinds produce an element kind; PYTHON_BODY and every other value
		// give null.
		if (implementedAs == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
			return ElementKind.ACTIVITY_DIAGRAM;
		}
		if (implementedAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
			return ElementKind.SEQUENCE_DIAGRAM;
		}
		return null;
	}

	/** @return the diagram type implementing a flow, NONE when it is no diagram */
	public static ImplementationDiagramType map2ImplementationDiagramType(final XmImplementedAsKind implementedAs) {
		if (implementedAs == XmImplementedAsKind.ACTIVITY_DIAGRAM) {
			return ImplementationDiagramType.AD;
		}
		if (implementedAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
			return ImplementationDiagramType.SD;
		}
		return ImplementationDiagramType.NONE;
	}

	/**
	 * @return the implementation type of an operation: a Python body, a sequence diagram, or the
	 *         library's own code (JAVA) when it is not implemented in the model
	 */
	public static ImplementationType map2ImplementationType(final XmImplementedAsKind implementedAs) {
		if (implementedAs == XmImplementedAsKind.PYTHON_BODY) {
			return ImplementationType.PYTHON;
		}
		if (implementedAs == XmImplementedAsKind.SEQUENCE_DIAGRAM) {
			return ImplementationType.SD;
		}
		// Every value other than PYTHON_BODY and SEQUENCE_DIAGRAM becomes JAVA, including
		// ACTIVITY_DIAGRAM.
		return ImplementationType.JAVA;
	}

	/** @return how an operation of the implementation type is implemented */
	public static XmImplementedAsKind map2ImplementedAsKind(final ImplementationType implementationType) {
		if (implementationType == ImplementationType.PYTHON) {
			return XmImplementedAsKind.PYTHON_BODY;
		}
		if (implementationType == ImplementationType.SD) {
			return XmImplementedAsKind.SEQUENCE_DIAGRAM;
		}
		// JAVA and any other type, null included, map to NOT_IMPLEMENTED_HERE. A round trip
		// through map2ImplementationType therefore preserves only PYTHON_BODY and
		// SEQUENCE_DIAGRAM.
		return XmImplementedAsKind.NOT_IMPLEMENTED_HERE;
	}
}
