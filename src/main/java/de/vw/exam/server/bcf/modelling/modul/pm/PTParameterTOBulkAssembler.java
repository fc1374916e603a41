/*
 * Builds parameter TOs for PARAMETER elements. Filling a versioned parameter sets its default
 * value, enum reference, ordinal and full name. It also links the parameter to its parent
 * container TO, created or reused through the sibling group assembler. An unversioned element
 * still gets a TO, but it is hidden and recorded in the dead-link set. That set grows over the
 * assembler's lifetime. Instances should be obtained through getAsSiblingOf, and the group
 * assembler is exposed for callers that then assemble the containers.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

public class PTParameterTOBulkAssembler extends TOBulkAssembler<PTParameterTO> {

	private static final Class<PTParameterTOBulkAssembler> CLAZZ = PTParameterTOBulkAssembler.class;

	private final PTParameterContainerTOBulkAssembler groupAssembler;
	private final WithPythonEnumRefTOAssembler withPythonEnumRefToAssembler;
	private final Set<PTParameterTO> deadLinks;

	public static PTParameterTOBulkAssembler getAsSiblingOf(final TOBulkAssembler<?> master,
	        final String sessionId, final HasModelAPI hasModelAPI) {
		// Reuses the master's sibling of this class when present; a null master always gives a new
		// instance.
		PTParameterTOBulkAssembler slave = master == null ? null :
			master.getSibling(CLAZZ);
		if (slave == null) {
			slave = new PTParameterTOBulkAssembler(sessionId, hasModelAPI, master);
		}
		return slave;
	}

	/**
	 * Sollte nur über getAsSiblingOf(..) aufgerufen werden!
	 * @param master
	 * @param sessionId
	 * @param hasModelAPI
	 */
	protected PTParameterTOBulkAssembler(final String sessionId, final HasModelAPI hasModelAPI,
				final TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI, ElementKind.PARAMETER.getSingleton(), true, CLAZZ, master);
		// Gets or creates the container assembler with this instance as master; every parameter
		// filled here registers its parent with it.
		this.groupAssembler = PTParameterContainerTOBulkAssembler.getAsSiblingOf(this, sessionId, hasModelAPI);
		this.withPythonEnumRefToAssembler = new WithPythonEnumRefTOAssembler(sessionId, this.modelAPI);
		// Dead links accumulate across all fills and are never cleared by this class.
		this.deadLinks = new HashSet<>();
	}

	public PTParameterContainerTOBulkAssembler getParamGroupAssembler() {
		return this.groupAssembler;
	}

	@Override
	public PTParameterTO createTO(final EClass eClass) {
		return ParameterMeta.FACTORY.createPTParameterTO();
	}

	@Override
	protected void fillTO(final PTParameterTO paramTO, final IFullNameFetcher fullName,
			final IElement element) {
		// An unversioned element gets no default, ordinal or group, only the common fields set
		// below.
		if (!element.hasVersion()) {
			paramTO.setVisible(false);
			this.deadLinks.add(paramTO);
		} else {
			// The cast assumes that every versioned parameter element carries an XmParameterPO
			// detail.
			final XmParameterPO parameterPO = (XmParameterPO) element.getDetail();
			// Sets the enum reference on the TO and returns the default expression stored next.
			final ExamExpressionTO expr = this.withPythonEnumRefToAssembler.fillEnumRefAndReturnDefault(paramTO, element);

			paramTO.setDefaultValue(expr);

			paramTO.setOrdinal(parameterPO.getOrdinal());
			paramTO.setFullScopedName(fullName.fullName());
			PTParameterContainerTO groupTO;

			// Parameters sharing a parent get the same container TO, because it is looked up by
			// the parent's XML id. The first parameter of each parent fixes that container's place
			// in the insertion-ordered map.
			groupTO = this.groupAssembler.getOrCreateTO(
					IdUtil.asXML(element.getParentId()),
					ParameterMeta.PACKAGE.getPTParameterContainerTO());

			paramTO.setGroup(groupTO);
		}
		fillElementTO(paramTO, element.getElementKind(), element);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Map<String, PTParameterTO> getTOId2TO() {
		// Created lazily, with insertion order kept in the same way as in the container assembler.
		if (this.toID2TO == null) {
			this.toID2TO = new LinkedHashMap<>();
		}
		return this.toID2TO;
	}

	/**
	 * Returns the field itself, so callers see later additions and their changes affect this
	 * assembler.
	 */
	public Set<PTParameterTO> getDeadLinks() {
		return this.deadLinks;
	}

	@Override
	public String toString() {
		final Set<String> ids = this.toID2TO == null ? null : this.toID2TO.keySet();
		return "PTParameterTOBulkAssembler [tos=" + ids + " deadLinks=" + this.deadLinks + "]";
	}

}
