package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bo.modelling.modelapi.api.ServiceImportInfos;

/**
 * All parameters for Service Import.
 *
 */
public class ServiceImportSettings {
	private String packageId;
	private boolean isPackageUuid;
	private String configName;
	private String configGroupName;
	private String baselineSuffix;
	private String readerGroupId;
	/**
	 * Defaults to false in both constructors; only the setter enables it.
	 */
	private boolean updateCurrentMC;
	
	/**
	 * Settings for ServiceImport with the parent package given by its uuid
	 * @param packageUuid package uuid
	 * @param configName name of the ModelConfiguration
	 * @param configGroup group of the ModelConfiguration
	 * @param baselineSuffix suffix for the baseline names
	 */
	public ServiceImportSettings(String packageUuid, String configName, String configGroup, String baselineSuffix) {
		this.packageId = packageUuid;
		this.isPackageUuid = true;
		this.configName = configName;
		this.configGroupName = configGroup;
		this.setBaselineSuffix(baselineSuffix);
	}

	/**
	 * Settings for ServiceImport taken from the given import infos, with the parent package given by its database ID
	 * @param infos import infos
	 */
	public ServiceImportSettings(ServiceImportInfos infos) {
		this.packageId = infos.getPlatformPackageId();
		this.isPackageUuid = false;
		this.configName = infos.getModelConfigName();
		this.configGroupName = infos.getModelConfigGroup();
		this.setBaselineSuffix(infos.getBaselineSuffix());
		this.readerGroupId = infos.getReaderGroupId();
	}

	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	
	public boolean isPackageUuid() {
		return isPackageUuid;
	}
	public void setIsPackageUuid(boolean packageIsUuid) {
		this.isPackageUuid = packageIsUuid;
	}
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getConfigGroupName() {
		return configGroupName;
	}
	public void setConfigGroupName(String configGroupName) {
		this.configGroupName = configGroupName;
	}
	public String getBaselineSuffix() {
		return baselineSuffix;
	}
	public void setBaselineSuffix(String baselineSuffix) {
		this.baselineSuffix = baselineSuffix;
	}

	public String getReaderGroupId() {
		return readerGroupId;
	}

	public void setReaderGroupId(String readerGroupId) {
		this.readerGroupId = readerGroupId;
	}

	public boolean isUpdateCurrentMC() {
		return updateCurrentMC;
	}

	public void setUpdateCurrentMC(boolean updateCurrentMC) {
		this.updateCurrentMC = updateCurrentMC;
	}

	@Override
	public String toString() {
		return "[package=" + this.packageId + ", MCName=" + this.configName + ", MCGroup=" + configGroupName +
				", BLSuffix=" + this.baselineSuffix + ", ReaderGrp=" + this.readerGroupId + ", updateMC=" + this.updateCurrentMC + "]";
	}
	
}
