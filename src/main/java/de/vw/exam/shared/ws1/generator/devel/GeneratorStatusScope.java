/*
 * Lists the three scopes a generator status can be reported for, each paired with the fixed
 * literal that getLiteral returns.
 */
package de.vw.exam.shared.ws1.generator.devel;

/**
 * The scopes a generator status is reported for; the literal is the name of the scoped status.
 */
public enum GeneratorStatusScope {

	/** The changes of the current user. */
	USER("User"),

	/** The current model configuration. */
	MODEL_CONFIG("ModelConfiguration"),

	/** The whole model. */
	MODEL("Model");

	/**
	 * Fixed per constant at construction, and distinct from name(): MODEL_CONFIG gives
	 * "ModelConfiguration".
	 */
	private final String literal;

	GeneratorStatusScope(String literal) {
		this.literal = literal;
	}

	/**
	 * @return the name of the scope as it is sent to the client
	 */
	public String getLiteral() {
		return literal;
	}
}
