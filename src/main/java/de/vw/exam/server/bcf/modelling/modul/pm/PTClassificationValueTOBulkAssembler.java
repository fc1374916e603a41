/*
 * A bulk assembler that produces classification value transfer objects. getAsSiblingOf returns the
 * instance a master already holds for this class, or creates a new one tied to that master. Each
 * element becomes a new TO filled by fillElementTO with the element's own kind.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ClassificationValueTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Set;

import org.eclipse.emf.ecore.EClass;

public class PTClassificationValueTOBulkAssembler extends TOBulkAssembler<ClassificationValueTO> {
	private static final Class<PTClassificationValueTOBulkAssembler> CLAZZ = PTClassificationValueTOBulkAssembler.class;

	/**
	 * With a null master a new instance is always created. The cast assumes the master's sibling
	 * under CLAZZ is this type.
	 */
	public static PTClassificationValueTOBulkAssembler getAsSiblingOf(TOBulkAssembler<?> master, String sessionId, HasModelAPI hasModelAPI) {
		PTClassificationValueTOBulkAssembler slave = (master == null ? null : (PTClassificationValueTOBulkAssembler) master.getSibling(CLAZZ));
		if(slave == null) {
			slave = new PTClassificationValueTOBulkAssembler(sessionId, hasModelAPI,master);
		}
		return slave;
	}


	/**
	 * Protected, so code outside this package and its subclasses must obtain instances through
	 * getAsSiblingOf.
	 */
	protected PTClassificationValueTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI,TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI, ElementKind.CLASSIFICATION_VALUE.getSingleton(), false,CLAZZ,master);
	}

	@Override
	public ClassificationValueTO createTO(EClass eClass) {
		return BaseMeta.FACTORY.createClassificationValueTO();
	}

	@Override
	protected void fillTO(ClassificationValueTO classificationValueTO, IFullNameFetcher fullName, IElement element) {
		fillElementTO(classificationValueTO, element.getElementKind(), element);
	}


	@Override
	public String toString() {
		Set<String> ids = toID2TO==null?null:toID2TO.keySet();
		return "PTClassificationValueTOBulkAssembler [tos=" + ids + "]";
	}


}
