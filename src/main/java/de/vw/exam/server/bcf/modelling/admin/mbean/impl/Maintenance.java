/*
 * Stateless EJB that reads and edits the maintenance window stored on the model's XmSchemaPO, and
 * offers helpers for scheduled imports: system login and logout, version-picker setup, moving an
 * element and clearing caches. Each maintenance write evicts the model's second-level cache
 * entries, loads the schema, keeps the old start and end, writes the new values, then validates
 * and logs through checkStartBeforeEndAndLog. The check runs after the setters, so a rejected
 * window has already been set on the schema object when the exception is thrown. The modelId
 * argument feeds only cache eviction; the schema comes from getSchema(), which takes no id.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.bcf.modelling.admin.mbean.MaintenanceInfo;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IGeneratorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.bo.modelling.modelapi.refactoring.move.ElementRelocator;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.DateUtil;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/*
 * A stateless session bean for modifying maintenance mode properties.
 */
@Stateless
@LocalBean
@RunAs("AxisWS")
@ExamInterceptors(value = CreateCurrentEntityManagerInterceptor.class)
public class Maintenance {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(Maintenance.class);

	/**
	 * Looked up by global JNDI name, unlike the two beans below, which are injected by type.
	 */
	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	@EJB(lookup = "java:global/exam/GeneratorModelAPILocal")
	private GeneratorModelAPILocal generatorModelAPI;
	
	@EJB
	private ChangeModelAPILocal changeModelAPI;
	
	@EJB
	private VersionConfigAPILocal vcAPI;

	/**
	 * Each accessor passes its field through Checks.requireNonNull, so a missing injection
	 * surfaces at first use; it returns the interface type.
	 */
	private IModelAPI modelAPI(){
		return Checks.requireNonNull(modelAPI);
	}

	private IGeneratorModelAPI generatorModelAPI(){
		return Checks.requireNonNull(generatorModelAPI);
	}
	
	private IChangeModelAPI changeModelAPI(){
		return Checks.requireNonNull(changeModelAPI);
	}
	
	private IVersionConfigAPI vcAPI(){
		return Checks.requireNonNull(vcAPI);
	}
	
	/**
	 * Public no-argument constructor, as EJB instantiation requires.
	 */
	public Maintenance() {
	}

	/**
	 * Unlike the write paths, this read neither evicts the cache nor throws when the schema is
	 * missing.
	 */
	public MaintenanceInfo getMaintenanceSchedule(final String modelId) {
		final XmSchemaPO schemaPO = this.modelAPI().getSchema();

		if (schemaPO == null) {
			// Placeholder window from the epoch to 2,000,000,000 ms after it (Date counts
			// milliseconds, so about 23 days), flagged active, with the error text as its
			// description.
			return new MaintenanceInfo(modelId, DateUtil.getDateAsString(new Date(0)),
					DateUtil.getDateAsString(new Date(2000000000)), "Cannot access XmSchema", true);
		}

		boolean isActive = false;
		// isActive stays false unless DateUtil.actualDateBetween accepts the current time between
		// the stored start and end.
		if (DateUtil.actualDateBetween(schemaPO.getMaintenanceSince(), schemaPO.getMaintenanceEndExpected())) {
			isActive = true;
		}

		final MaintenanceInfo mi = new MaintenanceInfo(modelId,
				DateUtil.getDateAsString(schemaPO.getMaintenanceSince()),
				DateUtil.getDateAsString(schemaPO.getMaintenanceEndExpected()),
				schemaPO.getMaintenanceDescription(), isActive);

		return mi;
	}

	/**
	 * Turns a missing schema into a RuntimeException, so the write paths refuse to work without
	 * one.
	 */
	private static XmSchemaPO checkHasSchema(final XmSchemaPO schemaPO) {
		if (schemaPO == null) {
			throw new RuntimeException("Cannot access XmSchema");
		}
		return schemaPO;
	}

	/**
	 * Rejects a window whose start is not strictly before its end, but only when both dates are
	 * non-null, so a window open on one side passes. It then logs one warning that classifies the
	 * change as unchanged, newly set, cleared or altered. The comparison is done on formatted
	 * strings, so dates that format identically count as unchanged.
	 */
	private static void checkStartBeforeEndAndLog(final Date start, final Date end, final Date oldStart, final Date oldEnd) {
		final String sStart = DateUtil.getDateAsString(start);
		final String sEnd = DateUtil.getDateAsString(end);
		final String sOldStart = DateUtil.getDateAsString(oldStart);
		final String sOldEnd = DateUtil.getDateAsString(oldEnd);
		// Equal dates are rejected too because compareTo returns 0; for example, start and end
		// both 15.12.2014 22:45 throws.
		if (start != null && end != null && start.compareTo(end) >= 0) {
			throw new RuntimeException("Start date " + sStart + " has to be before end date " + sEnd + "!");
		}
		final LogCode logCode = LogCode.WARN_SERVER_ADMINISTRATION_MAINTENANCE_MODE;
		// Example: the old window and the new window both 15.12.2014 22:00 to 23:00 give the "does
		// not change" message with both dates.
		if (sStart.equals(sOldStart) && sEnd.equals(sOldEnd)) {
			if (start == null && end == null) {
				LOGGER.warn(logCode, "MBean call does not change Maintenance Mode, which is off");
			} else {
				final String msg = "MBean call does not change Maintenance Mode, which goes from '%s' to '%s'";
				LOGGER.warn(logCode, msg, sStart, sEnd);
			}
		} else {
			// When either new date is null, the values are quoted, so the missing side stays
			// visibly delimited in the log.
			if (oldStart == null && oldEnd == null) {
				final String msg = (start != null && end != null)
						? "Setting Maintenance Mode, from %s to %s"
						: "Setting Maintenance Mode, from '%s' to '%s'";
				LOGGER.warn(logCode, msg, sStart, sEnd);
			} else if (start == null && end == null) {
				final String msg = (oldStart != null && oldEnd != null)
						? "Clearing Maintenance Mode, was from %s to %s"
						: "Clearing Maintenance Mode, was from '%s' to '%s'";
				LOGGER.warn(logCode, msg, sOldStart, sOldEnd);
			} else {
				final String msg = "Changing Maintenance Mode, now from '%s' to '%s', was from '%s' to '%s'";
				LOGGER.warn(logCode, msg, sStart, sEnd, sOldStart, sOldEnd);
			}
		}
	}
	
	/**
	 * Replaces both ends of the window. The old values are read before the writes so that the log
	 * can describe the change. A null description keeps the stored one; a given description is
	 * stored trimmed.
	 */
	public void setMaintenanceSchedule(final String modelId, final String startDate, final String endDate,
			final String description) {

		// Eviction runs before any schema access, so it happens even when the schema is missing
		// and the call throws.
		SecondLevelCacheUtil.removeAllElements(modelId);

		final IModelAPI modelAPI = this.modelAPI();

		XmSchemaPO schemaPO = modelAPI.getSchema();
		schemaPO = checkHasSchema(schemaPO);
		final Date oldStart = schemaPO.getMaintenanceSince();
		final Date oldEnd = schemaPO.getMaintenanceEndExpected();

		final Date start = DateUtil.getDate(startDate);
		schemaPO.setMaintenanceSince(start);

		final Date end = DateUtil.getDate(endDate);
		schemaPO.setMaintenanceEndExpected(end);

		checkStartBeforeEndAndLog(start, end, oldStart, oldEnd);

		if (description != null) {
			schemaPO.setMaintenanceDescription(description.trim());
		}
	}

	/**
	 * Changes only the end. The start is reread after the write, so the new end is checked against
	 * the existing start; for example, start 15.12.2014 22:45 and new end 15.12.2014 22:00 throws.
	 */
	public void resetMaintenanceScheduleEnd(final String modelId, final String endDate) {

		SecondLevelCacheUtil.removeAllElements(modelId);

		final IModelAPI modelAPI = this.modelAPI();

		XmSchemaPO schemaPO = modelAPI.getSchema();
		schemaPO = checkHasSchema(schemaPO);
		final Date oldStart = schemaPO.getMaintenanceSince();
		final Date oldEnd = schemaPO.getMaintenanceEndExpected();

		final Date end = DateUtil.getDate(endDate);
		schemaPO.setMaintenanceEndExpected(end);
		final Date start = schemaPO.getMaintenanceSince();

		checkStartBeforeEndAndLog(start, end, oldStart, oldEnd);
	}

	/**
	 * Start-only counterpart: the existing end is reread, and the description is left as it is.
	 */
	public void resetMaintenanceScheduleStart(final String modelId, final String startDate) {

		SecondLevelCacheUtil.removeAllElements(modelId);

		final IModelAPI modelAPI = this.modelAPI();

		XmSchemaPO schemaPO = modelAPI.getSchema();
		schemaPO = checkHasSchema(schemaPO);
		final Date oldStart = schemaPO.getMaintenanceSince();
		final Date oldEnd = schemaPO.getMaintenanceEndExpected();

		final Date start = DateUtil.getDate(startDate);
		schemaPO.setMaintenanceSince(start);
		final Date end = schemaPO.getMaintenanceEndExpected();

		checkStartBeforeEndAndLog(start, end, oldStart, oldEnd);
	}

	/**
	 * Nulls every maintenance field, including the by and step fields that the setters never
	 * touch. It then logs with null new dates, which skips the ordering check and reports either
	 * "Clearing" or, if nothing was set, "does not change ... which is off".
	 */
	public void clearMaintenanceSchedule(final String modelId) {

		SecondLevelCacheUtil.removeAllElements(modelId);

		final IModelAPI modelAPI = this.modelAPI();
		
		XmSchemaPO schemaPO = modelAPI.getSchema();
		schemaPO = checkHasSchema(schemaPO);
		final Date oldStart = schemaPO.getMaintenanceSince();
		final Date oldEnd = schemaPO.getMaintenanceEndExpected();

		schemaPO.setMaintenanceSince(null);
		schemaPO.setMaintenanceEndExpected(null);
		schemaPO.setMaintenanceDescription(null);
		schemaPO.setMaintenanceBy(null);
		schemaPO.setMaintenanceStep(null);

		checkStartBeforeEndAndLog(null, null, oldStart, oldEnd);
	}

	/**
	 * Delegates to modelAPI; unlike the maintenance methods, it does not call SecondLevelCacheUtil
	 * itself.
	 */
	public void clearCache(final String modelId) {
		modelAPI().clearCache(modelId);
	}

	/**
	 * Logs in to the model with fixed user and role strings, a fresh random UUID and the JVM
	 * default locale, and returns the generator API's result unchanged.
	 */
	public String loginScheduledImport(final String modelId) {
		final String umId = RandomIDGenerator.get().randomUUID();
		return this.generatorModelAPI().login(modelId, "EXAMScheduledImport", "SYSTEM",
				Locale.getDefault().toString(), umId);
	}

	/**
	 * For each picker found for the model under the name "Main" with kind LATEST, this adds a
	 * LATEST picker to the caller context on its target branch and domain, with the last flag
	 * true. If the element with the fixed UUID exists, it also adds a NON_VERSIONED picker for it
	 * on branch 1 with no domain; otherwise only the LATEST pickers are added.
	 */
	public void patchCurrentConfigAsAllLatestWriteable(final String modelId) {
		final VersionPickerKind lat = VersionPickerKind.LATEST;
		final List<XmVersionPickerPO> pickers = vcAPI().findVersionPicker(modelId, "Main", lat);
		for (final XmVersionPickerPO p : pickers) {
			final int branchId = p.getTargetBranchId();
			CallerContext.addVersionPicker(new VersionPicker(p.getId(), branchId, p.getDomainId(), lat, true));
		}
		final Long defaultPickerId = modelAPI().findElementIdByUUID("defa1174-d1c4-3700-0000-000000000000");
		if (IdUtil.isNull(defaultPickerId)) {
			return;
		}
		final long pickerId = IdUtil.asVAL(defaultPickerId);
		CallerContext.addVersionPicker(new VersionPicker(pickerId,1,null,VersionPickerKind.NON_VERSIONED,true));
	}
	
	/**
	 * Moves the element with the given id below the given parent, unless it is already there.
	 */
	public void moveElementsWithUUIDTo(final String sessionAndModelId,String parentId,String methodId) {
		// Returns without action if either id is null according to IdUtil.
		if(IdUtil.isNull(parentId)|| IdUtil.isNull(methodId)) {
			return;
		}
		final ModelElement me = new ModelElement(sessionAndModelId);
		final Long parentID = IdUtil.asPO(parentId);
		final Long methodID = IdUtil.asPO(methodId);
		// Both elements are fetched in one call; a missing method or parent fails at
		// requireNonNull instead of being skipped.
		Map<Long,IElement> map = me.getElementById(Arrays.asList(parentID,methodID),null,false);

		final XmElementVersionPO method = Checks.requireNonNull(map.get(methodID)).getVersion();
		// The method is checked before the parent is used, so a second call with the same ids
		// returns here without changes.
		if(Objects.equals(parentID,method.getParentId())) {
			return;
		}
		final XmElementVersionPO parent = Checks.requireNonNull(map.get(parentID)).getVersion();
		
		ParentHierarchy parentHierarchy = new ParentHierarchy();
		AuthAccess authAccess = new AuthAccess(sessionAndModelId,parentHierarchy,vcAPI());
		final ElementRelocator rel = new ElementRelocator(sessionAndModelId, me, authAccess , vcAPI(),true);
		final SaveContext ctx = rel.saveContext();
		// Versioning is switched off on the context before copyDelete records its changes into it.
		ctx.setIgnoreVersioning();
		rel.copyDelete(parent,Collections.singleton(methodID),false,true, new NullProgressMonitor());
		
		// The changes gathered by the relocator are written through the same save context, under
		// the given session.
		changeModelAPI().save(sessionAndModelId, ctx);
	}
	
	public void logoutScheduledImport(final String sessionAndModelId) {
		// A null argument is ignored rather than passed to logout.
		if (sessionAndModelId == null) {
			return;
		}
		this.generatorModelAPI().logout(sessionAndModelId);
	}

}
