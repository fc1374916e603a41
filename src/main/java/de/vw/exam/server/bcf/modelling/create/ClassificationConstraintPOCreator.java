/*
 * Creates classification constraints as attachment objects of kind CLASSIFICATION_CONSTRAINT with
 * the file type "constraint". After the inherited relations, addRelations scans the constraint's
 * expression text for references. It adds one ATTACHMENT_REFERS relation from the new object to
 * each reference found.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateClassificationConstraintTO;

import java.util.List;

public class ClassificationConstraintPOCreator extends
		AbstractAttachmentPOCreator<CreateClassificationConstraintTO> {

	protected ClassificationConstraintPOCreator(String sessionId,
			IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.CLASSIFICATION_CONSTRAINT, true);
		// Assigned after super(...), so it replaces whatever value the parent constructor left in
		// the inherited field. A clone gets the same kind because clone runs this constructor
		// again.
		attachmentKind = XmAttachmentKind.CLASSIFICATION_CONSTRAINT;
	}

	@Override
	public ClassificationConstraintPOCreator clone(String realSessionId,
			IModelAPI realModelAPI) {
		return new ClassificationConstraintPOCreator(realSessionId,
				realModelAPI);
	}

	@Override
	public void addRelations(List<XmElementRelationPO> relations,
			XmAttachmentPO po, CreateClassificationConstraintTO createElementTO) {
		super.addRelations(relations, po, createElementTO);

		String expression = createElementTO.getExpression();
		// Relations mirror the returned reference list one to one and in its order. No duplicate
		// filtering happens here.
		List<String> references = TextWithLinksUtil.getReferences(expression);
		for (String reference : references) {
			relations.add(StructureUtil.createRelation(po,
					RelationKind.ATTACHMENT_REFERS, reference));
		}
	}
	
	@Override
	protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po,
			CreateClassificationConstraintTO createElement) {
		super.fillPO(fullName, po, createElement);
		// Written after the inherited fill, so this fixed type overrides any file type that step
		// may have set.
		po.setFileType("constraint");
	}
}
