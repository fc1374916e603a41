package de.vw.exam.server.data.design.po.schema.repair;

import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/**
 * A function that repairs the data of a model: checked, run, then cleaned up (see
 * {@link IRepairModelFunctionCreator}).
 */
public interface IRepairModelFunction {

	/** Kind of the working (latest) pickers. */
	VersionPickerKind LATEST = VersionPickerKind.LATEST;

	/** Change kind of created (picked) versions. */
	XmChangeKind CREATE = XmChangeKind.CREATE;

	/** Change kind of deleted (unpicked) versions. */
	XmChangeKind DELETE = XmChangeKind.DELETE;

	/** The user (and domain) recorded as causing the changes of repair functions. */
	String USER_AND_DOMAIN = "EXAM\\ModelRepair";

	/** @return the name the function is called by */
	String getFunctionName();

	/** Checks that the function can run, throws when not. */
	void checkPreconditions();

	/** @return a message about the result, null for plain success */
	String repair();

	/** Releases what the function held (statements, connection). */
	void cleanUp();
}
