/*
 * Builds parameter-container TOs within the bulk-assembler framework. One instance per master is
 * reused through getAsSiblingOf. createTO always yields a plain PTParameterContainerTO, whatever
 * class is requested. fillTO then sets the full scoped name and the common element fields. TOs are
 * held in an insertion-ordered map, so their order is the order in which containers were first
 * requested.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

public class PTParameterContainerTOBulkAssembler extends TOBulkAssembler<PTParameterContainerTO> {

	private static final Class<PTParameterContainerTOBulkAssembler> CLAZZ = PTParameterContainerTOBulkAssembler.class;

	/**
	 * Returns the master's existing sibling of this class when there is one; otherwise it creates
	 * a new instance tied to that master.
	 */
	public static PTParameterContainerTOBulkAssembler getAsSiblingOf(final TOBulkAssembler<?> master,
	        final String sessionId, final HasModelAPI hasModelAPI) {

		// With a null master no lookup is done, and a new instance is always created.
		PTParameterContainerTOBulkAssembler slave = master == null ? null :
			master.getSibling(CLAZZ);
		if (slave == null) {
			slave = new PTParameterContainerTOBulkAssembler(sessionId, hasModelAPI, master);
		}
		return slave;
	}

	/**
	 * Sollte nur über getAsSiblingOf(..) aufgerufen werden!
	 * @param master
	 * @param hasModelAPI
	 * @param sessionId
	 */
	protected PTParameterContainerTOBulkAssembler(final String sessionId, final HasModelAPI hasModelAPI,
				final TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI, ElementKindUtil.PARAMETER_CONTAINER, false, CLAZZ, master);
	}

	@Override
	public PTParameterContainerTO createTO(final EClass eClass) {
		// The requested EClass is ignored; every TO has the same type.
		return ParameterMeta.FACTORY.createPTParameterContainerTO();
	}

	@Override
	protected void fillTO(final PTParameterContainerTO paramContainerTO,
	        final IFullNameFetcher fullName, final IElement element) {
		paramContainerTO.setFullScopedName(fullName.fullName());
		fillElementTO(paramContainerTO, element.getElementKind(), element);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Map<String, PTParameterContainerTO> getTOId2TO() {
		// The map is created lazily on first use, so it may still be null before any TO is
		// requested.
		if (this.toID2TO == null) {
			//NOTE: LinkedHashMap is imporant look at  PTParameterContainerManager.assembleAll()
			this.toID2TO = new LinkedHashMap<String, PTParameterContainerTO>();
		}
		return this.toID2TO;
	}

	@Override
	public String toString() {
		// Prints "tos=null" when no TO has been requested yet.
		final Set<String> ids = this.toID2TO == null ? null : this.toID2TO.keySet();
		return "PTParameterContainerTOBulkAssembler [tos=" + ids + "]";
	}
}
