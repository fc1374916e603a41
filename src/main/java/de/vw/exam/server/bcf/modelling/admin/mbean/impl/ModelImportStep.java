/*
 * Immutable, serializable pair of a file name and a flag that says whether that import step may
 * delete.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import java.io.Serializable;

public class ModelImportStep implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized steps readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 4940786739198574481L;

	private final String fileName;
	private final boolean mayDelete;

	public ModelImportStep(final String fileName, final boolean mayDelete) {
		super();
		this.fileName = fileName;
		this.mayDelete = mayDelete;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isMayDelete() {
		return mayDelete;
	}
}
