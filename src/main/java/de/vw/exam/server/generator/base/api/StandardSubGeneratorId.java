/*
 * Fixed sub generator ids, each carrying the short value under which it is stored: 1 for the
 * Python code generator, 2 for the auto composer.
 */
package de.vw.exam.server.generator.base.api;

/**
 * The ids of the sub generators every generator installation has.
 */
public enum StandardSubGeneratorId {
	/** generates the Python code of the model */
	PYTHON_CODE_GENERATOR((short) 1),
	/** composes test cases automatically */
	AUTO_COMPOSER((short) 2);

	private final short shortValue;

	StandardSubGeneratorId(final short aShortValue) {
		this.shortValue = aShortValue;
	}

	/**
	 * @return the id as stored in the database
	 */
	public short getShortValue() {
		return this.shortValue;
	}
}
