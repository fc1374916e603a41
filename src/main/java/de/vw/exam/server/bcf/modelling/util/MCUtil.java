package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.authorization.api.DataModificationAuthorizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.ManageableDomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.base.AdminObjectTO;
import de.vw.exam.shared.ws1.base.DomainRefBaselineTO;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.VCAssignedSubjectTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCInheritanceTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jdt.annotation.Checks;

/**
 * Collection of small utility methods that help implement caller services.
 *
 */
public class MCUtil {

	private static final Pattern SUFFIXED_NAME = Pattern.compile("^(.*)_(\\d+)$"); //$NON-NLS-1$

	/** No instances! */
	private MCUtil() {
		// Intentionally left blank.
	}

	/**
	 * Checks that the current user has the required right on the provided
	 * configuration.
	 *
	 * @param vConfig      The vConfig to check.
	 * @param writeAccess  flag indicating if effects on the Configuration are
	 *                     pending. If false, we check for visibility only.
	 * @param vcAPI        Access to model
	 *
	 * @throws DataModificationAuthorizationException if user is not authorized.
	 */
	public static void checkRightForConfig(XmVersionConfigPO vConfig, boolean writeAccess, IVersionConfigAPI vcAPI) {

		String sessionId = CallerContext.getSessionIdWithModel();
		Long configPOID = IdUtilPO.asPO(vConfig);
		// Visibility is checked with the requested access. Read access is probed only on failure,
		// to decide what the message may reveal.
		if (!vcAPI.isVisibleConfig(sessionId, configPOID, writeAccess)) {
			// Write access is not allowed, is at least read possible?
			boolean readAccess = writeAccess ? vcAPI.isVisibleConfig(sessionId, configPOID, false) : false;
			String name = vConfig.getName();
			// The configuration's name appears in the exception only if the user can at least read
			// it. Otherwise the XML id is used, and that always happens when writeAccess is false.
			if (!readAccess || name == null) {
				// If the current user has no read access or the actual name was null...
				name = IdUtil.asXML(configPOID);
			}
			throw new DataModificationAuthorizationException(name);
		}
	}

	/**
	 * Check if the current user is allowed to see the provided configuration.
	 *
	 * @param configId    id of the config to check
	 * @param writeAccess flag indicating if effects on the configuration are
	 *                    pending. If false, we check for visibility only.
	 * @see #checkRightForConfig(XmVersionConfigPO, boolean, IVersionConfigAPI)
	 */
	public static boolean isVisibleConfig(Long configId, boolean writeAccess, IVersionConfigAPI vcAPI) {
		return vcAPI.isVisibleConfig(CallerContext.getSessionIdWithModel(), configId, writeAccess);
	}

	/**
	 * Loads the configurations related to the provided vConfig according to the
	 * flag.
	 *
	 * @param related     flag indicating if directly incoming related (true)
	 *                    configurations or outgoing related (false) configurations
	 *                    are to be checked.
	 * @param vConfig     the vConfig
	 * @param vcAPI       Access to model
	 * @return the list of configurations.
	 */
	public static List<XmVersionConfigPO> loadNextLevelConfigs(boolean related, XmVersionConfigPO vConfig,
			IVersionConfigAPI vcAPI) {

		// True follows derived configurations, false follows base configurations.
		if (related) {
			return loadDerivedConfigurationsOf(vConfig, vcAPI);
		}
		return loadBaseConfigurationsOf(vConfig, vcAPI);
	}

	/**
	 * Load the configurations that are derived from the provided vConfig.
	 *
	 * @param vConfig The vConfig
	 * @param vcAPI Access to model
	 * @return The vConfig that are derived from the provided vConfig.
	 */
	public static List<XmVersionConfigPO> loadDerivedConfigurationsOf(XmVersionConfigPO vConfig, IVersionConfigAPI vcAPI) {
		String sessionId = CallerContext.getSessionIdWithModel();
		Collection<Long> derivedIds = vcAPI.findDerivedVersionConfigIds(sessionId, IdUtilPO.asPO(vConfig));
		return vcAPI.getVersionConfigs(sessionId, derivedIds);
	}

	/**
	 * Load the configurations the provided vConfig is based on.
	 *
	 * @param vConfig The vConfig
	 * @param vcAPI Access to model
	 * @return The base configurations of the provided vConfig.
	 */
	public static List<XmVersionConfigPO> loadBaseConfigurationsOf(XmVersionConfigPO vConfig, IVersionConfigAPI vcAPI) {
		String sessionId = CallerContext.getSessionIdWithModel();
		List<Long> sourceIds = vcAPI.findBaseVersionConfigIds(sessionId, IdUtilPO.asPO(vConfig));
		return vcAPI.getVersionConfigs(sessionId, sourceIds);
	}

	/**
	 * True if at least one configuration is derived from the given id.
	 */
	public static boolean derivedConfigurationsExist(Long configId, IVersionConfigAPI vcAPI) {
	    String sessionId = CallerContext.getSessionIdWithModel();
		return !vcAPI.findDerivedVersionConfigIds(sessionId, configId).isEmpty();
	}

	/**
	 * Extracts base configuration ids from vConfig.
	 *
	 * @param pVConfig The vConfig to inspect.
	 * @return set of extracted Ids.
	 */
	public static Set<Long> extractBaseConfigurationIdsFrom(VCConfigInheritancePropertiesTO pVConfig) {
		Set<Long> idSet = new HashSet<>();
		for (final VCInheritanceTO r : pVConfig.getRelations()) {
			// Incoming relations are skipped, so only configurations referenced by outgoing
			// relations count as bases. The set drops ids referenced more than once.
			if (r.isIncoming()) {
				continue;
			}
			for (final ConfigurationBrowserTO x : r.getReferenced()) {
				idSet.add(IdUtilTO.asPO(x));
			}
		}
		return idSet;
	}

	/**
	 * Extracts base configuration rights from vConfig properties.
	 *
	 * @param pVCRProps the vConfig properties to inspect.
	 * @return Map of extracted subjects with access rights.
	 */
	public static Map<Integer, Boolean> extractRightsFrom(VCRightsPropertiesTO pVCRProps) {

		EList<VCAssignedSubjectTO> cAssignedSubs = pVCRProps.getRights();
		Map<Integer, Boolean> subjectIdsToRights = new HashMap<>(cAssignedSubs.size());
		for (final VCAssignedSubjectTO subj : cAssignedSubs) {
			AdminObjectTO lSubj = subj.getSubject();
			Integer subjId = IdUtilAuth.asPO(lSubj == null ? null : lSubj.getId());
			Boolean obj = subj.isCanEdit();
			// If a subject appears twice, the later entry's edit flag overwrites the earlier one.
			subjectIdsToRights.put(subjId, obj);
		}
		return subjectIdsToRights;
	}

	/**
	 * Extracts domains with separated base picker and inherited picker.
	 *
	 * @param pMCVCTO the Configuration to inspect.
	 * @return Map of extracted domains with pickers.
	 */
	public static Map<Long, Long> extractDomainIdsFrom(MCVersionConfigurationTO pMCVCTO) {
		List<MCConfigLineTO> pCfgLines = pMCVCTO.getLines();
		if (pCfgLines.isEmpty()) {
			// The empty map returned here is immutable, unlike the HashMap returned otherwise.
			return Collections.emptyMap();
		}
		Map<Long, Long> domainIdsPickerIds = new HashMap<>(pCfgLines.size());
		for (final MCConfigLineTO lineTO : pCfgLines) {
			Long domainId = IdUtilTO.asPO(lineTO.getDomain());
			DomainRefBaselineTO baseline = lineTO.getBaseline();
			// An explicit baseline takes precedence over the inherited one. The casts give both
			// branches the common type ObjectTO.
			Long pickerId = IdUtilTO.asPO(baseline != null ? (ObjectTO) baseline : (ObjectTO) lineTO.getInheritedBaseline());
			// A domain listed on several lines keeps the picker of its last line.
			domainIdsPickerIds.put(domainId, pickerId);
		}
		return domainIdsPickerIds;
	}

	/**
	 * Finds the picker ids in a domain-picker-mappings Collection.
	 *
	 * @param pCol the Collection to inspect.
	 * @return ArrayList of extracted picker ids.
	 */
	public static List<Long> pickerIdsIn(Collection<ManageableDomainPickerMapping> pCol) {
		ArrayList<Long> pickerIds = new ArrayList<>(pCol.size());
		for (final ManageableDomainPickerMapping dpm : pCol) {
			// Keeps iteration order and duplicates.
			pickerIds.add(dpm.getPickerPOId());
		}
		return pickerIds;
	}

	/**
	 * Creates a unique configuration name.
	 * <p>
	 * This method takes the desired name. If the name is already in use, a numbered
	 * suffix is added. If this name is also already in use, the next higher suffix
	 * number is added, and so on.
	 *
	 * @param pName      The desired configuration name. If the name already has a
	 *                   numbered suffix, numbering continues from that suffix.
	 * @param allConfigs The configurations whose names are already taken.
	 * @return the effective configuration name
	 */
	public static String uniqueConfigName(String pName, Collection<XmVersionConfigPO> allConfigs) {
		String name = pName;
		String baseName = pName;
		int counter = 0;
		// The greedy group splits at the last underscore that is followed only by digits, so
		// "A_B_3" gives base "A_B" and counter 3.
		Matcher m = SUFFIXED_NAME.matcher(pName);
		if (m.matches()) {
			baseName = m.group(1);
			// Leading zeros are lost, so "Cfg_007" continues with "Cfg_8". A suffix beyond the int
			// range throws NumberFormatException.
			counter = Integer.valueOf(Checks.requireNonNull(m.group(2)));
		}
		// The name is first tried unchanged. If "Cfg" is taken the next try is "Cfg_1"; if "Cfg_2"
		// is taken the next is "Cfg_3". Each try rescans all configurations.
		for (; configNameExists(name, allConfigs);) {
			name = String.format("%s_%d", baseName, ++counter); //$NON-NLS-1$
		}
		return name;
	}

	/**
	 * Produces comma seperated list of element names.
	 * <p>
	 * If the Collection argument is empty, an empty String is returned. If the
	 * limit argument is less than or equal to 0, there is no effective limit.
	 *
	 * @param elementCol The {@link IElement} Collection to process. May be empty.
	 * @param limit      How many names are expected in the output String. If the
	 *                   Collection {@code elementCol} is longer, only limit entries
	 *                   are listed, followed by the number of remaining entries.
	 * @return a separated list of names in {@code elementCol}.
	 */
	public static String limitedNamesOf(Collection<IElement> elementCol, int limit) {
		// A limit of 0 or less means no limit.
		final int maxCount = limit <= 0 ? Integer.MAX_VALUE : limit;
		StringBuffer buf = new StringBuffer(256);
		Iterator<IElement> it = elementCol.iterator();
		int count = 0;
		while (it.hasNext()) {
			// This is checked before taking the next element, so the suffix appears only when
			// elements remain. Five elements with limit 2 give "K a,K b and 3 more"; exactly two
			// give no suffix.
			if (count >= maxCount) {
				buf.append(String.format(" and %d more", elementCol.size() - count)); //$NON-NLS-1$
				break;
			}
			if (buf.length() > 0) {
				// Entries are separated by a bare comma without a space.
				buf.append(',');
			}
			IElement e = it.next();
			buf.append(e.getElementKind().getName());
			buf.append(' ');
			buf.append(e.getName());
			++count;
		}
		return buf.toString();
	}

	/**
	 * Returns if the supplied name is already used.
	 *
	 * @param pName The supplied name.
	 * @param pAllConfigs The supplied All Configurations.
	 *
	 * @return true if the supplied name is already used, otherwise false.
	 */
	private static boolean configNameExists(String pName, Collection<XmVersionConfigPO> pAllConfigs) {
		for (XmVersionConfigPO c : pAllConfigs) {
			// The comparison is exact and case-sensitive, and the first match ends the scan.
			if (c.getName().equals(pName)) {
				return true;
			}
		}
		return false;
	}

}
