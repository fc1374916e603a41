/*
 * Lists the JPA classes of a package and its sub packages by parsing class files with Jandex, so
 * no class is loaded or initialized. `scan` asks the class loader for every root of the package
 * path. It walks directory roots and reads matching jar entries, and `check` indexes each class
 * file and keeps its name if it carries a JPA class annotation. Names from all roots go into one
 * sorted set, so a class seen on several roots is listed once.
 */
package de.vw.exam.server.common.em;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.jboss.jandex.ClassInfo;
import org.jboss.jandex.DotName;
import org.jboss.jandex.Indexer;

/**
 * Finds the JPA classes (entities, mapped superclasses, embeddables) below a package by reading
 * the class files (with Jandex), without loading the classes.
 */
final class EntityClassScanner {

	/**
	 * A class with any of these annotations is counted once.
	 */
	private static final List<DotName> JPA_ANNOTATIONS = List.of(DotName.createSimple("javax.persistence.Entity"), //$NON-NLS-1$
			DotName.createSimple("javax.persistence.MappedSuperclass"), //$NON-NLS-1$
			DotName.createSimple("javax.persistence.Embeddable")); //$NON-NLS-1$

	private static final String CLASS_SUFFIX = ".class"; //$NON-NLS-1$

	private EntityClassScanner() {
		// static access only
	}

	/**
	 * @param packageName
	 *            the package to scan, with its sub packages
	 * @param loader
	 *            the class loader that sees the classes
	 * @return names of the JPA classes, sorted
	 */
	static List<String> scan(final String packageName, final ClassLoader loader) {
		// Class loaders find packages as resource paths with slashes.
		final String path = packageName.replace('.', '/');
		final TreeSet<String> result = new TreeSet<>();
		try {
			final Enumeration<URL> roots = loader.getResources(path);
			while (roots.hasMoreElements()) {
				final URL root = roots.nextElement();
				// Only directory and jar roots are scanned. Roots with any other protocol are
				// skipped without notice.
				if ("file".equals(root.getProtocol())) { //$NON-NLS-1$
					scanDirectory(Paths.get(root.toURI()), result);
				} else if ("jar".equals(root.getProtocol())) { //$NON-NLS-1$
					scanJar(root, path, result);
				}
			}
		} catch (final IOException e) {
			throw new UncheckedIOException("Cannot scan " + packageName + " for entities", e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (final URISyntaxException e) {
			throw new IllegalStateException("Cannot scan " + packageName + " for entities", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return Collections.unmodifiableList(List.copyOf(result));
	}

	private static void scanDirectory(final Path dir, final TreeSet<String> result) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// `Files.walk` descends into sub directories, which covers sub packages.
			for (final Path file : (Iterable<Path>) files::iterator) {
				if (file.toString().endsWith(CLASS_SUFFIX)) {
					try (InputStream in = Files.newInputStream(file)) {
						check(in, result);
					}
				}
			}
		}
	}

	private static void scanJar(final URL root, final String path, final TreeSet<String> result) throws IOException {
		final JarURLConnection connection = (JarURLConnection) root.openConnection();
		// Without caches the connection hands out its own `JarFile`, so closing it below does not
		// close a shared cached instance.
		connection.setUseCaches(false);
		try (JarFile jar = connection.getJarFile()) {
			final Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				final JarEntry entry = entries.nextElement();
				// The trailing slash keeps a sibling package such as `a/bc` from matching `a/b`.
				if (entry.getName().startsWith(path + '/') && entry.getName().endsWith(CLASS_SUFFIX)) {
					try (InputStream in = jar.getInputStream(entry)) {
						check(in, result);
					}
				}
			}
		}
	}

	private static void check(final InputStream classFile, final TreeSet<String> result) throws IOException {
		final ClassInfo info = new Indexer().index(classFile);
		for (final DotName annotation : JPA_ANNOTATIONS) {
			// `classAnnotation` looks only at annotations on the class itself. The first match
			// suffices, so the loop returns.
			if (info.classAnnotation(annotation) != null) {
				result.add(info.name().toString());
				return;
			}
		}
	}
}
