/*
 * Immutable, serializable carrier of the six settings for one service import run, filled by the
 * constructor and read back by the getters. Nothing is validated or derived, so null values pass
 * through unchanged to whoever reads them.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import java.io.File;
import java.io.Serializable;

/**
 * What a service import run imports, and where it puts it.
 */
public class ServiceImportInfos implements Serializable {

	/**
	 * Serialized instances stay compatible only while the six fields keep their names and types.
	 */
	private static final long serialVersionUID = 1L;

	private final File localPath;
	/**
	 * Kept in xml string form rather than as a numeric id.
	 */
	private final String platformPackageId;
	private final String modelConfigName;
	private final String modelConfigGroup;
	private final String baselineSuffix;
	private final String readerGroupId;

	/**
	 * @param localPath the folder holding the service descriptions
	 * @param platformPackageId database id (xml form) of the package receiving the services
	 * @param modelConfigName name of the model configuration to work in
	 * @param modelConfigGroup group of that model configuration
	 * @param baselineSuffix suffix of the baselines created
	 * @param readerGroupId group that gets read rights on the new domains
	 */
	public ServiceImportInfos(File localPath, String platformPackageId, String modelConfigName,
			String modelConfigGroup, String baselineSuffix, String readerGroupId) {
		// Five of the six parameters are Strings in positional order, so swapping, for example,
		// the configuration name and its group still compiles; callers must keep the documented
		// order.
		this.localPath = localPath;
		this.platformPackageId = platformPackageId;
		this.modelConfigName = modelConfigName;
		this.modelConfigGroup = modelConfigGroup;
		this.baselineSuffix = baselineSuffix;
		this.readerGroupId = readerGroupId;
	}

	public File getLocalPath() {
		return localPath;
	}

	public String getPlatformPackageId() {
		return platformPackageId;
	}

	public String getModelConfigName() {
		return modelConfigName;
	}

	public String getModelConfigGroup() {
		return modelConfigGroup;
	}

	public String getBaselineSuffix() {
		return baselineSuffix;
	}

	public String getReaderGroupId() {
		return readerGroupId;
	}
}
