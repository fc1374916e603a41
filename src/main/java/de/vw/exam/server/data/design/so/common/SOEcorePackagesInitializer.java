/*
 * Runs both package initializers in one call, for code about to read stored SOs.
 */
package de.vw.exam.server.data.design.so.common;

import de.vw.exam.server.data.design.so.PackageInitializer;

/**
 * Initializes the EMF packages that stored serialized objects (SOs) are made of: the SO packages
 * and the transfer object packages whose types (enumerations) the SOs use.
 */
public final class SOEcorePackagesInitializer {

	private SOEcorePackagesInitializer() {
	}

	/**
	 * Initializes and registers the packages; calling it again does nothing more.
	 */
	public static void init() {
		// The transfer object packages go first, before the SO packages that use their
		// enumerations.
		de.vw.exam.shared.ws1.PackageInitializer.init();
		PackageInitializer.init();
	}
}
