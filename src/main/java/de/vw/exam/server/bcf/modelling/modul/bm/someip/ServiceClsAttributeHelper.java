/*
 * Matches a proto attribute to an existing ATTRIBUTE element by its typed name, or creates one
 * under a parent with a Python type mapped from the proto's exam type. A matched attribute is
 * never changed and no relations are expected.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.shared.common.someip.exammodel.AttributeProto;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Helps with class attributes.
 */
public class ServiceClsAttributeHelper extends ServiceElementHelper<XmAttributePO> {
	private AttributeProto proto;
	
	public ServiceClsAttributeHelper(ServiceXmPOManager creator, AttributeProto proto) {
		super(creator);
		this.proto = proto;
	}

	@Override
	public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
	    // Attributes are created with the proto's typed name instead of the plain name,
	    // therefore also search them by that name.
	    IElementVersionPO attr = findMatchByName(existingElements, proto.getTypedName(), ElementKind.ATTRIBUTE);
		// Without a match the element stays null, so getElementId returns null until
		// createNewElement runs.
		if(attr != null) {
			setElement((XmAttributePO) attr);
		}
	}

	@Override
	public void createNewElement(long parentId) {
		// The proto's exam type is mapped to the Python type the attribute is created with.
		PythonType pt = ArgumentUtil.getPythonType(proto.getExamtype());
	    XmAttributePO attrPO = creator.createAttribute(proto.getTypedName(), parentId, pt);
	    setElement(attrPO);
	}
	
	@Override
	public boolean updateElement() {
		// Always reports no change, even when a matched attribute differs from the proto.
		return false;
	}
	
	@Override
	public Map<Long, RelationKind> getExpectedRelations() {
		return Collections.emptyMap();
	}
}
