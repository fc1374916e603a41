/*
 * Turns the exported version pickers of an import into domain baselines and a model configuration,
 * switching the caller's pickers while the elements are written. `add` must be called for each
 * exported picker before the elements are imported. It creates or finds the baseline and installs
 * into `CallerContext` the picker that will take the domain's writes. Then `skips` tells the
 * importer which domains to leave out. `finish` must come after the elements are stored: it copies
 * latest's picks into the new baselines and restores the caller context saved at construction. It
 * then creates the configuration and may extend the caller's own configuration. The three maps
 * keyed by domain id carry the state between these steps.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The version pickers of an export of version pickers, on import. Each exported picker of a model
 * domain becomes a domain baseline of that domain (same UUID, the exported name unless the branch
 * has a picker of that name) that picks the imported versions; a baseline with the UUID that the
 * model already has is taken as it is (its domain's contents are not imported again). A new model
 * configuration, named with the prefix of the file, has one read-only line per baseline.
 * <p>
 * While the elements are imported, a domain's contents go through
 * <ul>
 * <li>its latest picker ({@link ImportOptions#isImportInLatest()}): the caller's, else the one of
 * the branch Main; the baseline then picks what latest picks of the imported elements;</li>
 * <li>else the new baseline alone: latest stays as it is.</li>
 * </ul>
 * With {@link ImportOptions#isMayExtendConfig()} the caller's model configuration also gets a
 * read-only line to the baseline of each domain it does not show.
 */
final class PickerImport {

	private final String sessionId;
	private final IVersionConfigAPI versionConfigAPI;
	private final ImportOptions options;
	private final String userName;
	/**
	 * One timestamp taken at construction is written to every baseline and to the configuration of
	 * this import.
	 */
	private final long now = System.currentTimeMillis();

	/** the context of the caller, before the pickers of the import replaced its own */
	private final CallerContext.State callerState = CallerContext.save();
	/** domain to the baseline of it that the configuration uses */
	private final Map<Long, Long> baselines = new LinkedHashMap<>();
	/** domain to its baseline that the import fills */
	private final Map<Long, XmVersionPickerPO> created = new LinkedHashMap<>();
	/** domain to the latest picker that takes the imported versions first */
	private final Map<Long, Long> latest = new LinkedHashMap<>();

	/**
	 * @param sessionId session id with model
	 * @param versionConfigAPI version control
	 * @param options what the import may do
	 * @param userName full name of the importing user
	 */
	PickerImport(String sessionId, IVersionConfigAPI versionConfigAPI, ImportOptions options, String userName) {
		this.sessionId = sessionId;
		this.versionConfigAPI = versionConfigAPI;
		this.options = options;
		this.userName = userName;
	}

	/**
	 * Takes an exported picker: finds or creates its baseline and lets the import write the
	 * domain's contents through the picker that takes them.
	 *
	 * @param uuid UUID of the exported picker
	 * @param domainId the model domain in this model, <code>null</code> for a picker outside model
	 *            domains (its contents are imported, it becomes no line)
	 * @param read the exported picker's fields (name, description)
	 */
	void add(String uuid, Long domainId, XmVersionPickerPO read) {
		// A picker outside model domains gets no baseline, no configuration line and no picker in
		// the caller context.
		if (domainId == null) {
			return;
		}
		// Finding a baseline with the exported UUID puts it into `baselines` but not `created`.
		// `skips` then returns true for its domain, and `finish` copies nothing for it.
		Long existing = versionConfigAPI.findVersionPickerIdsByUuids(sessionId, List.of(uuid)).get(uuid);
		if (existing != null) {
			baselines.put(domainId, existing);
			return;
		}
		// The caller's own picker is used only when it is a latest picker. Otherwise the latest
		// picker of Main is used. Either way, its target branch becomes the branch of the new
		// baseline.
		VersionPicker current = CallerContext.getVersionPickerForDomain(domainId);
		VersionPicker latestPicker;
		if (current != null && current.getPickerKind() == VersionPickerKind.LATEST) {
			latestPicker = current;
		} else {
			latestPicker = mainLatest(domainId);
		}
		int branchId = latestPicker.getTargetBranchId();
		// The baseline needs its own element row. The picker PO shares the element's freshly
		// generated id.
		XmElementPO element = new XmElementPO();
		element.setId(IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class));
		element.setUuid(uuid);
		element.setDomainId(domainId);
		element.setElementKind(ElementKind.VERSION_PICKER);
		// Reuses the PO read from the file, keeping its name and description and overwriting
		// identity, kind, domain, branch and bookkeeping fields.
		read.setId(element.getId());
		read.setElement(element);
		read.setPickerKind(VersionPickerKind.MODEL_DOMAIN_BASELINE);
		read.setDomainId(domainId);
		read.setTargetBranchId(branchId);
		read.setRootPackageId(domainId);
		read.setVisible(true);
		read.setLockv((short) 0);
		read.setLastWriteBy(userName);
		read.setLastWriteDate(now);
		// Collects the names of all pickers on the target branch, so `calculateFreeName` keeps the
		// exported name unless one of them already has it.
		List<String> names = new ArrayList<>();
		for (XmVersionPickerPO p : versionConfigAPI.getVersionPickers(sessionId, Integer.valueOf(branchId), null, null)) {
			names.add(p.getName());
		}
		read.setName(NameCreatorUtil.calculateFreeName(read.getName(), names));
		SOGetterSetter.setDocSO(read, SOGetterSetter.getDocSO(read));
		versionConfigAPI.saveVersionControlObjects(sessionId, element, read);
		// Recording the domain in both `baselines` and `created` makes `skips` false for it and
		// lets `finish` fill the baseline.
		baselines.put(domainId, Long.valueOf(read.getId()));
		created.put(domainId, read);
		VersionPicker writer;
		// With import in latest, the latest picker takes the writes and is remembered so that
		// `finish` can copy its picks into the baseline. Otherwise the new baseline itself is
		// installed as the writing picker.
		if (options.isImportInLatest()) {
			latest.put(domainId, Long.valueOf(latestPicker.getId()));
			writer = new VersionPicker(latestPicker.getId(), branchId, domainId, VersionPickerKind.LATEST, true,
					latestPicker.getName());
		} else {
			writer = new VersionPicker(read.getId(), branchId, domainId, VersionPickerKind.MODEL_DOMAIN_BASELINE, true,
					read.getName());
		}
		// Replaces the caller's picker for this domain until `finish` restores the state saved in
		// `callerState`.
		CallerContext.addVersionPicker(writer);
	}

	/**
	 * @return the latest picker of the domain's branch Main (of its first branch without one)
	 */
	private VersionPicker mainLatest(Long domainId) {
		// An empty branch list makes `get(0)` throw. When no branch is named Main, the first
		// branch is used.
		List<XmVersionBranchPO> branches = versionConfigAPI.getDomainBranches(sessionId, domainId);
		XmVersionBranchPO branch = branches.get(0);
		for (XmVersionBranchPO b : branches) {
			if (XmVersionBranchPO.MAIN.equals(b.getName())) {
				branch = b;
			}
		}
		return CallerContextExtended.makeVersionPicker(
				versionConfigAPI.getVersionPicker(sessionId, branch.getId(), VersionPickerKind.LATEST), true);
	}

	/**
	 * @return whether the domain's contents are not imported (its baseline exists already)
	 */
	boolean skips(Long domainId) {
		// True only for domains whose baseline already existed in `add`. A `null` domain or an
		// unknown domain is never skipped.
		return domainId != null && baselines.containsKey(domainId) && !created.containsKey(domainId);
	}

	/**
	 * After the import of the elements: fills the baselines from latest where latest took the
	 * contents, gives the caller its own pickers back and creates the configuration.
	 *
	 * @param imported the stored elements of the import
	 * @param configPrefix name prefix of the configuration
	 */
	void finish(Collection<IElementVersionPO> imported, String configPrefix) {
		// For each domain imported in latest, gathers the ids of the imported elements of that
		// domain and copies what latest picks of them into the domain's new baseline. For example,
		// if domain 7 has latest picker 100 and baseline 205, and elements 11 and 12 were imported
		// there, the picks of 11 and 12 are copied from 100 to 205.
		for (Map.Entry<Long, Long> e : latest.entrySet()) {
			List<Long> ids = new ArrayList<>();
			for (IElementVersionPO po : imported) {
				if (e.getKey().equals(po.getElement().getDomainId())) {
					ids.add(Long.valueOf(po.getElement().getId()));
				}
			}
			versionConfigAPI.copyPickedElementVersions(sessionId, e.getValue().longValue(),
					created.get(e.getKey()).getId(), ids);
		}
		// Restoring before the configuration work means `extendCallerConfiguration` sees the
		// caller's own pickers rather than the ones installed by `add`.
		CallerContext.restore(callerState);
		// Without a picker in a model domain, no configuration is created.
		if (baselines.isEmpty()) {
			return;
		}
		createConfiguration(configPrefix);
		if (options.isMayExtendConfig()) {
			extendCallerConfiguration();
		}
	}

	private void createConfiguration(String configPrefix) {
		// Gathers the names of configurations of every kind so the new name, built from the
		// prefix, clashes with none.
		List<String> names = new ArrayList<>();
		for (XmVersionConfigPO c : versionConfigAPI.findVersionConfigs(sessionId,
				versionConfigAPI.getVersionConfigIDs(sessionId, EnumSet.allOf(VersionConfigKind.class))).values()) {
			names.add(c.getName());
		}
		XmElementPO element = new XmElementPO();
		element.setId(IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class));
		// The configuration does not come from the file, so it gets a new random UUID.
		element.setUuid(RandomIDGenerator.get().randomUUID());
		element.setElementKind(ElementKind.VERSION_CONFIG);
		XmVersionConfigPO config = new XmVersionConfigPO();
		config.setId(element.getId());
		config.setElement(element);
		config.setConfigKind(VersionConfigKind.MODEL_CONFIG);
		config.setName(NameCreatorUtil.calculateFreeName(configPrefix, names));
		config.setCreationBy(userName);
		config.setCreationDate(now);
		config.setLastWriteBy(userName);
		config.setLastWriteDate(now);
		config.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(
				"Model configuration created by the import of the baselines of another model")); //$NON-NLS-1$
		SOGetterSetter.setDocSO(config, SOGetterSetter.getDocSO(config));
		List<Object> objects = new ArrayList<>();
		objects.add(element);
		objects.add(config);
		// Adds one read-only line per baseline, both newly created and already existing ones.
		for (Long pickerId : baselines.values()) {
			objects.add(line(config.getId(), pickerId.longValue()));
		}
		// the importing user may see and manage it, as the creator of a configuration
		if (ModelAndSessionId.getSessionId(sessionId) != null) {
			int userId = new AuthAccess(sessionId).getCurrentUser().getId();
			for (AuthRight right : EnumSet.of(AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE, AuthRight.ADMIN)) {
				objects.add(AuthorizationPOFactory.createXmAuthRelUser2ElementPO(right, userId, config.getId()));
			}
		}
		versionConfigAPI.saveVersionControlObjects(sessionId, objects);
	}

	private void extendCallerConfiguration() {
		Long configId = CallerContext.getCurrentModelConfigurationId();
		// Only a current model configuration is extended. Without a current configuration, or with
		// one of another kind, nothing changes.
		XmVersionConfigPO config = configId == null ? null : versionConfigAPI.findVersionConfig(sessionId, configId);
		if (config == null || config.getConfigKind() != VersionConfigKind.MODEL_CONFIG) {
			return;
		}
		List<XmVersionConfigLinePO> lines = new ArrayList<>();
		for (Map.Entry<Long, Long> e : baselines.entrySet()) {
			// A domain gets a line only if the restored caller context has no picker for it, so
			// domains the configuration already shows are left alone.
			if (CallerContext.getVersionPickerForDomain(e.getKey()) == null) {
				lines.add(line(configId.longValue(), e.getValue().longValue()));
			}
		}
		if (!lines.isEmpty()) {
			versionConfigAPI.createConfigLines(sessionId, lines);
		}
	}

	private static XmVersionConfigLinePO line(long configId, long pickerId) {
		XmVersionConfigLinePO line = new XmVersionConfigLinePO();
		// Every line built here is read-only, and the second part of its id is 0.
		line.setId(new IdVersionConfigLine(configId, (short) 0));
		line.setPickerId(pickerId);
		line.setWritable(false);
		return line;
	}
}
