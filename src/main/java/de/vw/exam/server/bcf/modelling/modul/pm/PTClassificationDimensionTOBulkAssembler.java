/*
 * A bulk assembler that produces classification dimension transfer objects. getAsSiblingOf returns
 * the instance a master already holds for this class, and otherwise creates one tied to that
 * master. Each element becomes a new TO filled by fillElementTO with the element's own kind. The
 * id-to-TO map is created lazily as an insertion-ordered map.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.parameter.PTClassificationDimensionTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

public class PTClassificationDimensionTOBulkAssembler extends TOBulkAssembler<PTClassificationDimensionTO> {
	/**
	 * Key used both for the sibling lookup on the master and for the superclass constructor.
	 */
	private static final Class<PTClassificationDimensionTOBulkAssembler> CLAZZ = PTClassificationDimensionTOBulkAssembler.class;

	public PTClassificationDimensionTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI,TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI, ElementKind.CLASSIFICATION_DIMENSION.getSingleton(), false,CLAZZ,master);
	}

	/**
	 * With a null master a new standalone instance is always created. The cast assumes that
	 * whatever the master holds under CLAZZ is of this type.
	 */
	public static PTClassificationDimensionTOBulkAssembler getAsSiblingOf(TOBulkAssembler<?> master, String sessionId,
			HasModelAPI hasModelAPI) {
		PTClassificationDimensionTOBulkAssembler slave = (master == null ? null : (PTClassificationDimensionTOBulkAssembler) master.getSibling(CLAZZ));
		if(slave == null) {
			slave = new PTClassificationDimensionTOBulkAssembler(sessionId, hasModelAPI,master);
		}
		return slave;
	}


	@Override
	public PTClassificationDimensionTO createTO(EClass eClass) {
		return ParameterMeta.FACTORY.createPTClassificationDimensionTO();
	}

	@Override
	protected void fillTO(PTClassificationDimensionTO classificationDimensionTO, IFullNameFetcher fullName,
			IElement element) {
		fillElementTO(classificationDimensionTO, element.getElementKind(), element);
	}


	/**
	 * Creates a LinkedHashMap on first use so TOs keep insertion order; later calls return that
	 * same map.
	 */
	@Override
	protected Map<String,PTClassificationDimensionTO> getTOId2TO() {
		if( toID2TO == null) {
			toID2TO = new LinkedHashMap<>();
		}
		return toID2TO;
	}


	@Override
	public String toString() {
		Set<String> ids = toID2TO==null?null:toID2TO.keySet();
		return "PTClassificationDimensionTOBulkAssembler [tos=" + ids + "]";
	}

}
