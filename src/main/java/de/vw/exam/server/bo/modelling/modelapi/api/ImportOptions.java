/*
 * Immutable set of five flags handed to a model import: the no-argument constructor turns them all
 * off, the full constructor takes them in a fixed positional order, and the getters only read them
 * back. Because the class is Serializable and its fields are final, an instance can cross
 * serialization boundaries unchanged.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import java.io.Serializable;

/**
 * What a model import may do.
 */
public class ImportOptions implements Serializable {

	/**
	 * Serialized instances stay compatible only while the five fields keep their names and types;
	 * changing them needs this number reconsidered.
	 */
	private static final long serialVersionUID = 1L;

	private final boolean mayDelete;
	private final boolean mayExtendConfig;
	private final boolean dontAskIfModelDomainMissing;
	private final boolean importInLatest;
	private final boolean unattended;

	/**
	 * Defaults: nothing is deleted, the configuration is not extended, the user is asked, the
	 * import goes into the current configuration.
	 */
	public ImportOptions() {
		// All five off in the full constructor's order, so unattended, the last flag, is false as
		// well and questions may be asked.
		this(false, false, false, false, false);
	}

	/**
	 * @param mayDelete elements of imported domains missing in the file are deleted
	 * @param mayExtendConfig domains missing in the current configuration are added to it
	 * @param dontAskIfModelDomainMissing a missing domain is created without asking
	 * @param importInLatest the import writes into the latest version of each domain
	 * @param unattended no user is there to answer questions; questions fail the import
	 */
	public ImportOptions(boolean mayDelete, boolean mayExtendConfig, boolean dontAskIfModelDomainMissing,
			boolean importInLatest, boolean unattended) {
		// The five parameters are all booleans, so swapping two at a call site still compiles;
		// callers must keep the documented order.
		this.mayDelete = mayDelete;
		this.mayExtendConfig = mayExtendConfig;
		this.dontAskIfModelDomainMissing = dontAskIfModelDomainMissing;
		this.importInLatest = importInLatest;
		this.unattended = unattended;
	}

	public boolean isMayDelete() {
		return mayDelete;
	}

	public boolean isMayExtendConfig() {
		return mayExtendConfig;
	}

	public boolean isDontAskIfModelDomainMissing() {
		return dontAskIfModelDomainMissing;
	}

	public boolean isImportInLatest() {
		return importInLatest;
	}

	public boolean isUnattended() {
		return unattended;
	}
}
