/*
 * Forces the base types EMF package to initialize and register by touching its eINSTANCE once.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * Initializes and registers the EMF package of the basic enums and data types.
 */
public final class PackageInitializer {

	private PackageInitializer() {
	}

	/**
	 * Initializes the package; calling it again does nothing more.
	 */
	public static void init() {
		BasetypesPackage.eINSTANCE.eClass();
	}
}
