/*
 * An operation of the generated client class, combining its name, its body kind, its documentation
 * and an argument list that callers fill after construction. The parent class is not known at
 * construction; ClientClassProto.addOperation sets it, so getParentClass gives null until the
 * operation has been added.
 */
package de.vw.exam.shared.common.someip.exammodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation of the imported client class: its arguments, its documentation and what it does on
 * the wire.
 */
public class OperationProto {

	private final String name;

	private final OpImplementationProto implementation;

	private final OpDeclarationProto declaration;

	private final List<ArgumentProto> arguments = new ArrayList<ArgumentProto>();

	private ClientClassProto parentClass;

	/**
	 * @param name
	 *            the operation name
	 * @param implementation
	 *            what the operation does
	 * @param declaration
	 *            the documentation
	 */
	public OperationProto(String name, OpImplementationProto implementation, OpDeclarationProto declaration) {
		this.name = name;
		this.implementation = implementation;
		this.declaration = declaration;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param <T>
	 *            the implementation kind the caller has checked or relies on
	 * @return the implementation
	 */
	@SuppressWarnings("unchecked")
	public <T extends OpImplementationProto> T getImplementation() {
		// The cast is unchecked: asking for a kind the operation does not have fails only where
		// the result is used, with a ClassCastException.
		return (T) implementation;
	}

	public OpDeclarationProto getDeclaration() {
		return declaration;
	}

	/**
	 * @return the arguments in call order (live list)
	 */
	public List<ArgumentProto> getArguments() {
		return arguments;
	}

	/**
	 * @return the class the operation was added to
	 */
	public ClientClassProto getParentClass() {
		return parentClass;
	}

	/**
	 * Package-private, so only classes of this package such as ClientClassProto can set it; adding
	 * the operation to a second class moves the link to that class.
	 */
	void setParentClass(ClientClassProto parentClass) {
		this.parentClass = parentClass;
	}
}
