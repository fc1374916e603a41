/*
 * Holds a full name that is either given at construction or built lazily on the first fullName
 * call. The built flag records whether that has happened, and toString goes through the same lazy
 * path.
 */
package de.vw.exam.server.shared.common;

/**
 * A full name fetcher for a name that is known as a string. Subclasses that compute the name
 * override {@link #buildFullName()}, which runs at the first request, and store the result with
 * {@link #setFullName(String, String)}.
 */
public class FullNameStringFetcher implements IFullNameFetcher {

	/** Separator of the parts of a full name. */
	public static final String SEPARATOR = "."; //$NON-NLS-1$

	private String fullName;

	private boolean built;

	/**
	 * @param aFullName
	 *            the full name; <code>null</code> if a subclass builds it
	 */
	public FullNameStringFetcher(final String aFullName) {
		this.fullName = aFullName;
		this.built = aFullName != null;
	}

	/**
	 * @param parentFullName
	 *            full name of the parent, may be <code>null</code> or empty
	 * @param name
	 *            name of the object
	 */
	public FullNameStringFetcher(final String parentFullName, final String name) {
		// A null or empty parent gives just the name: (null, 'C') yields 'C', and ('A.B', 'C')
		// yields 'A.B.C'.
		this(parentFullName == null || parentFullName.isEmpty() ? name : parentFullName + SEPARATOR + name);
	}

	@Override
	public String fullName() {
		if (!this.built) {
			// The flag is set after buildFullName even if an override never calls setFullName, so
			// building runs at most once and the name may then stay null.
			buildFullName();
			this.built = true;
		}
		return this.fullName;
	}

	/**
	 * Computes the full name; called once, at the first request. This class has nothing to
	 * compute.
	 */
	protected void buildFullName() {
		this.built = true;
	}

	/**
	 * Stores the full name.
	 *
	 * @param name
	 *            the full name
	 * @param extendedBy
	 *            a part appended to the name, may be <code>null</code>
	 */
	protected void setFullName(final String name, final String extendedBy) {
		// setFullName('A', 'x') stores 'A.x'; a null or empty extension stores the name alone.
		this.fullName = extendedBy == null || extendedBy.isEmpty() ? name : name + SEPARATOR + extendedBy;
		this.built = true;
	}

	@Override
	public String toString() {
		return fullName();
	}
}
