/*
 * Locates the manifest at the root a class was loaded from, reads its main attributes, and, for a
 * requested list of names, fills gaps from the class's Package. findManifest turns the class file
 * URL into the root URL and probes for the manifest there. readMainAttributes parses it or falls
 * back to an empty set, and getManifest filters the result and applies the Package fallback
 * through fromPackage. Every failure along the way ends in empty attributes rather than an
 * exception.
 */
package de.vw.exam.shared.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads the main attributes of the manifest that belongs to a class: the META-INF/MANIFEST.MF of
 * the jar, or of the class directory, the class was loaded from.
 */
public final class JarManifestUtil {

	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	private JarManifestUtil() {
		// static methods only
	}

	/**
	 * @param clazz a class of the archive whose manifest is wanted
	 * @param names the attributes to read; null reads all main attributes
	 * @return the requested main attributes that the manifest holds. An attribute the manifest
	 *         lacks, or every attribute when there is no manifest, is absent from the result.
	 *         Missing implementation and specification entries are completed from the class's
	 *         {@link Package} where the class loader defined them.
	 */
	public static Attributes getManifest(Class<?> clazz, Attributes.Name[] names) {
		Attributes main = readMainAttributes(clazz);
		if (names == null) {
			// Without a name list the manifest's attributes are returned as read, and no Package
			// fallback is applied.
			return main;
		}
		Attributes result = new Attributes(names.length);
		for (Attributes.Name name : names) {
			String value = main.getValue(name);
			if (value == null) {
				// Consulted only when the manifest lacks the name; fromPackage answers just the
				// six implementation and specification names.
				value = fromPackage(clazz.getPackage(), name);
			}
			if (value != null) {
				result.put(name, value);
			}
		}
		return result;
	}

	private static Attributes readMainAttributes(Class<?> clazz) {
		URL manifestUrl = findManifest(clazz);
		if (manifestUrl != null) {
			try (InputStream in = manifestUrl.openStream()) {
				return new Manifest(in).getMainAttributes();
			} catch (IOException e) {
				// no readable manifest: same as none
			}
		}
		// An empty set rather than null, so getManifest can call getValue without checks.
		return new Attributes();
	}

	/**
	 * The manifest URL is derived from the URL of the class file: the part before the class's
	 * resource path is the root of the jar or directory.
	 */
	private static URL findManifest(Class<?> clazz) {
		String classResource = clazz.getName().replace('.', '/') + ".class";
		// Classes of the bootstrap loader have no class loader object, so the system class loader
		// is searched instead.
		URL classUrl = clazz.getClassLoader() == null ? ClassLoader.getSystemResource(classResource)
				: clazz.getClassLoader().getResource(classResource);
		if (classUrl == null) {
			return null;
		}
		String url = classUrl.toString();
		// If the URL does not end in the plain resource path, no root can be cut off and the
		// lookup gives up.
		if (!url.endsWith(classResource)) {
			return null;
		}
		// For class a.B the URL text before a/B.class is the root of its jar or directory, and the
		// manifest is looked for at that root plus META-INF/MANIFEST.MF.
		String root = url.substring(0, url.length() - classResource.length());
		try {
			URL manifestUrl = new URL(root + MANIFEST);
			// probe: the URL must point to an existing resource
			try (InputStream in = manifestUrl.openStream()) {
				return manifestUrl;
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String fromPackage(Package pkg, Attributes.Name name) {
		if (pkg == null) {
			return null;
		}
		if (Attributes.Name.IMPLEMENTATION_VERSION.equals(name)) {
			return pkg.getImplementationVersion();
		}
		if (Attributes.Name.IMPLEMENTATION_TITLE.equals(name)) {
			return pkg.getImplementationTitle();
		}
		if (Attributes.Name.IMPLEMENTATION_VENDOR.equals(name)) {
			return pkg.getImplementationVendor();
		}
		if (Attributes.Name.SPECIFICATION_VERSION.equals(name)) {
			return pkg.getSpecificationVersion();
		}
		if (Attributes.Name.SPECIFICATION_TITLE.equals(name)) {
			return pkg.getSpecificationTitle();
		}
		if (Attributes.Name.SPECIFICATION_VENDOR.equals(name)) {
			return pkg.getSpecificationVendor();
		}
		return null;
	}
}
