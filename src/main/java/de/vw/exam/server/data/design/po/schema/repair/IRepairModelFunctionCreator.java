package de.vw.exam.server.data.design.po.schema.repair;

/** Creates the repair functions of a model by their names (case insensitive). */
public interface IRepairModelFunctionCreator {

	/** @return whether a function of that name is known */
	boolean mayCreateRepairModelFunction(String functionName);

	/**
	 * @return a new function of that name
	 * @throws IllegalArgumentException when no function of that name is known
	 */
	IRepairModelFunction createRepairModelFunction(String functionName);
}
