/*
 * Mutable holder of the inputs of a BMMOSTXMLParser: the function catalog, the logger, and the
 * optional OpType, message header, type size and special-character documents. Callers fill it
 * through the setters and pass it to the parser's constructor, which reads every file right away.
 * All setters must therefore be called before the parser is built, and later changes have no
 * effect on that parser. Fields that are never set stay null.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;

/**
 * Collects the files and the logger a {@link BMMOSTXMLParser} is built from.
 */
public class BMMOSTXMLParserConstructor {

	/**
	 * Handed to the parser's setFile after the side documents are read.
	 */
	private File file;

	/**
	 * Passed to the parser's superclass before any file is read, so it must be set before the
	 * parser is constructed.
	 */
	private ParserLogger logger;

	private File msgHeaderDocFile;

	private File opTypesDocFile;

	private File specialCharacterDocFile;

	private File typeSizeDocFile;

	public File getFile() {
		return file;
	}

	/**
	 * @param file
	 *            the MOST function catalog
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public ParserLogger getLogger() {
		return logger;
	}

	public void setLogger(ParserLogger logger) {
		this.logger = logger;
	}

	public File getMsgHeaderDocFile() {
		return msgHeaderDocFile;
	}

	/**
	 * @param msgHeaderDocFile
	 *            the message header parameters (root with "Header" elements holding "Param"
	 *            elements), may be null
	 */
	public void setMsgHeaderDocFile(File msgHeaderDocFile) {
		this.msgHeaderDocFile = msgHeaderDocFile;
	}

	public File getOpTypesDocFile() {
		return opTypesDocFile;
	}

	/**
	 * @param opTypesDocFile
	 *            the OpType codes and directions (root "root"), may be null
	 */
	public void setOpTypesDocFile(File opTypesDocFile) {
		this.opTypesDocFile = opTypesDocFile;
	}

	public File getSpecialCharacterDocFile() {
		return specialCharacterDocFile;
	}

	/**
	 * @param specialCharacterDocFile
	 *            the special-character mappings, may be null
	 */
	public void setSpecialCharacterDocFile(File specialCharacterDocFile) {
		this.specialCharacterDocFile = specialCharacterDocFile;
	}

	public File getTypeSizeDocFile() {
		return typeSizeDocFile;
	}

	/**
	 * @param typeSizeDocFile
	 *            the default sizes of types (root "typeSize" with "type" elements), may be null
	 */
	public void setTypeSizeDocFile(File typeSizeDocFile) {
		this.typeSizeDocFile = typeSizeDocFile;
	}
}
