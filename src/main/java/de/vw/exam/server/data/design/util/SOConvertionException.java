/*
 * Unchecked exception raised when a serialized object (SO) cannot be turned into its stored text
 * or read back from it. Each constructor builds a "Cannot convert …" message from whatever
 * identifies the failing value: either the full name of the owning element, or the persistent
 * object's class together with the element id. The underlying failure can be kept as the cause.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.shared.common.IFullNameFetcher;

/**
 * A serialized object (SO) could not be converted to or from its stored form, see
 * {@link SOConverter}.
 */
public class SOConvertionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The SO of an element could not be converted.
	 *
	 * @param fullName full name of the element owning the SO
	 * @param soClassName class name of the SO
	 */
	public SOConvertionException(IFullNameFetcher fullName, String soClassName) {
		// fullName must be non-null here, because its fullName() is called while the message is
		// built.
		super("Cannot convert " + soClassName + " of " + fullName.fullName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The SO of an element could not be converted.
	 *
	 * @param fullName full name of the element owning the SO
	 * @param soClassName class name of the SO
	 * @param cause the failure of the conversion
	 */
	public SOConvertionException(IFullNameFetcher fullName, String soClassName, Throwable cause) {
		super("Cannot convert " + soClassName + " of " + fullName.fullName(), cause); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The stored SO of a persistent object could not be read.
	 *
	 * @param poClass class of the persistent object holding the SO
	 * @param elementId id of the element
	 * @param soClassName expected class name of the SO
	 * @param cause the failure of the conversion
	 */
	public SOConvertionException(Class<?> poClass, long elementId, String soClassName, Throwable cause) {
		// Only the simple class name goes into the message, for example "Cannot convert DocSO
		// stored in XmPackagePO of element 42".
		super("Cannot convert " + soClassName + " stored in " + poClass.getSimpleName() + " of element " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ elementId, cause);
	}
}
