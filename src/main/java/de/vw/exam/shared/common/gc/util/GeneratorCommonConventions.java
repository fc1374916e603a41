/*
 * Holds conventions that the code generator and the server both rely on, such as the charset of
 * generated Python sources.
 */
package de.vw.exam.shared.common.gc.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conventions shared by the code generator and the server.
 */
public final class GeneratorCommonConventions {

	private GeneratorCommonConventions() {
		// static methods only
	}

	/**
	 * @return the encoding of generated Python source files: UTF-8, Python's default source
	 *         encoding
	 */
	public static Charset getPythonSourceEncoding() {
		return StandardCharsets.UTF_8;
	}
}
