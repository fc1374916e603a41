package de.vw.exam.shared.common.someip.exammodel;

/**
 * What an operation of the imported client class does on the wire; the subclasses tell the kind
 * of generated Python body.
 */
public abstract class OpImplementationProto {

	/**
	 * Only the subclasses implement operations.
	 */
	protected OpImplementationProto() {
		// abstract kind
	}
}
