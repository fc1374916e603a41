/*
 * Resolves dot-separated full names to element IDs by walking the model tree from the root
 * package, one name segment at a time. A per-lookup helper holds an iterator over the segments and
 * the current parent. Each step either descends into a real child or, when no child of that name
 * exists, reads the segment as an operation argument, a serialized scripting child, or an
 * artificial operation of a class. A lookup yields an XML ID string or null, and the public
 * methods turn these into browser TOs or element details.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FindByFullnameAssembler extends ElementTOAssembler {

	public FindByFullnameAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * Results follow the order of the given names. Names that do not resolve, or that resolve to a
	 * null ID, are dropped, so the list can be shorter than the input.
	 */
	public List<BrowserElementTO> assemble(List<String> fullnames) {
		List<String> toIDs = new ArrayList<>(fullnames.size());
		for (String fullname : fullnames) {
			String toID = findElementByFullname(fullname);
			if (toID != null && !IdUtil.isNull(toID)) {
				toIDs.add(toID);
			}
		}
		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, hasModelAPI);
		List<BrowserElementTO> result = assembler.assembleFromIds(toIDs);
		return result;
	}

	/**
	 * Returns null when the name resolves to an ID that is not a PO ID; otherwise loads the
	 * element with its detail.
	 */
	public IElement findElementDetailByFullname(String fullnameOfPO, Collection<ElementKind> elementKinds) {
		String toId = findElementByFullname(fullnameOfPO);
		if (!IdUtil.isPOId(toId)) {
			return null;
		}
		return modelAPI.getElementById(IdUtil.asPO(toId), elementKinds, true);
	}

	/**
	 * Single use: find() consumes the iterator, so each full name needs a new instance.
	 */
	private static class FindByFullnameData {
		private final IModelAPI modelAPI;
		private final Iterator<String> it;
		private IElement parent = null;
		private Long parentId;

		public FindByFullnameData(IModelAPI modelAPI, String fullname) {
			this.modelAPI = modelAPI;
			List<String> elementNames = Arrays.asList(fullname.split("\\."));
			it = elementNames.iterator();
		}

		/**
		 * Each step returns null to stop with no result, an empty string to continue with the next
		 * segment, or a non-empty ID to stop with that ID.
		 */
		public String find() {
			parentId = SpecialElementIdGetter.getRootPackageId(modelAPI);
			while (it.hasNext()) {
				String result = process();
				if (result == null || !result.isEmpty()) {
					return result;
				}
			}
			return null;
		}

		/**
		 * A segment that names a real child always wins. The other readings are tried only when no
		 * such child exists, and only after an earlier segment has matched, because parent starts
		 * as null.
		 */
		private String process() {
			String elementName = it.next();
			IElement child = modelAPI.findElementByParentIdAndName(parentId, elementName, null, false);
			if (child != null) {
				return processElementVersionChild(child);
			}
			IElement p = parent;
			if (p == null) {
				return null;
			}
			ElementKind parentKind = p.getElementKind();
			boolean hasNext = it.hasNext();
			// For the last segment under a persistent operation, the segment is taken as an
			// argument name: Pkg.Cls.op.x resolves to argument x of op.
			if (!hasNext && ElementKindUtil.ELEMENT_OPERATION_PERSISTENT.contains(parentKind)) {
				String toId = getArgumentTOId(parentId, p, elementName);
				if (toId != null) {
					return toId;
				}
			}
			// A last segment that repeats the parent's own name, as in Pkg.Script.Script,
			// addresses the serialized child stored inside the parent.
			if (!hasNext && ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SCRIPTINGCHILDREN.contains(parentKind) && elementName.equals(p.getName())) {
				return processSerializedChild(parentKind);
			}
			// Tried at any segment position. It may consume one more segment as an argument name.
			if (ElementKindUtil.ELEMENT_CLASS_WITH_ARTIFICIALOPERATION.contains(parentKind)) {
				return processArtificialOperationChild(elementName, parentKind, hasNext);
			}

			return null;
		}

		private String processSerializedChild(ElementKind parentKind) {
			IElement element = modelAPI.getElementById(parentId, parentKind, true);
			// Some kinds always hold a parameter table. For the others, the child's kind follows
			// from the detail's implemented-as kind, and a kind with no mapping gives null.
			if (ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE.contains(parentKind)) {
				return IdUtilPO.asXML(element.getVersion(), parentKind, ElementKind.PARAMETER_TABLE);
			}

			XmImplementedAsKind implementAsKind = SOGetterSetter.getImplementAsKind(element.getDetail());
			ElementKind toElementKind = ImplementedAsKindMapper.map2ElementKind(implementAsKind);
			if (toElementKind != null) {
				return IdUtilPO.asXML(element.getDetail(), parentKind, toElementKind);
			}
			return null;
		}

		/**
		 * The child becomes the new parent first, so later steps resolve against it.
		 */
		private String processElementVersionChild(IElement child) {
			parent = child;
			parentId = IdUtilElement.asPO(parent);
			if (!it.hasNext()) {
				return IdUtil.asXML(parentId);
			}

			ElementKind elementKind = child.getElementKind();
			// Non-attachments return an empty string to continue the walk. For an attachment,
			// exactly one segment may follow, and it must be its file type: Pkg.Doc.pdf resolves
			// to Doc only if its file type equals pdf, and Pkg.Doc.pdf.x gives null.
			if (!ElementKindUtil.ATTACHMENT_KINDS.contains(elementKind)) {
				return "";
			}
			String typename = it.next();
			if (it.hasNext()) {
				return null;
			}
			IElement detailPO = modelAPI.getElementById(parentId, elementKind, true);
			XmAttachmentPO attachmentDetail = (XmAttachmentPO) detailPO.getDetail();
			if (typename.equals(attachmentDetail.getFileType())) {
				return IdUtil.asXML(parentId);
			}
			return null;
		}

		/**
		 * Builds operation templates from each contained attribute of the class and matches the
		 * segment against their names. The first matching template gives its own ID, or, when a
		 * further segment follows, the ID of its argument with that name.
		 */
		private String processArtificialOperationChild(String elementName, ElementKind parentKind, boolean hasNext) {
			Map<Long, IElement> children = modelAPI.findElementsByParentId(parentId, ElementKindUtil.getContainedAttributeTypes(parentKind), true);
			for (IElement attrDetail : children.values()) {
				XmElementDetailPO attrPO = attrDetail.getDetail();
				String enumId = null;
				// Leanness applies only to mapping-class details, and the enum ID is always passed
				// as null here.
				boolean isLeanMapping = attrPO instanceof XmMappingClassPO ? ((XmMappingClassPO) attrPO).isLean() : false;
				PythonType pyType = AttributePOUtil.getPyType(attrPO);
				boolean isPythonTypeEvent = pyType == PythonType.EVENT;
				List<OperationTemplate> opTemplates = OperationTemplate.getOperationTemplates(attrDetail, isLeanMapping, isPythonTypeEvent, enumId);
				for (OperationTemplate opTemplate : opTemplates) {
					if (!elementName.equals(opTemplate.getName())) {
						continue;
					}
					if (!hasNext) {
						return opTemplate.getId();
					}
					return getArgumentTOId(it.next(), opTemplate);
				}
			}
			return null;
		}

		/**
		 * Loads the operation with its detail, builds its template under the operation's full
		 * name, then looks up the argument by name.
		 */
		private String getArgumentTOId(Long id, IElement element, String argumentName) {
			IElement elementDetailPO = modelAPI.getElementById(id, element.getElementKind(), true);
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, id);
			OperationTemplate opTemplate = OperationTemplate.getOperationTemplate(fullName, elementDetailPO);
			return getArgumentTOId(argumentName, opTemplate);
		}

		private static String getArgumentTOId(String argumentName, OperationTemplate opTemplate) {
			List<OpArgumentSO> arguments = opTemplate.getArguments();
			// Scans from the last argument backwards, so with duplicate names the later argument
			// wins. Its index goes into the argument ID.
			for (int i = arguments.size() - 1; i >= 0; --i) {
				OpArgumentSO so = arguments.get(i);
				if (so.getName().equals(argumentName)) {
					return opTemplate.getArgumentId(so, i);
				}
			}
			return null;
		}

	}

	public String findElementByFullname(String fullname) {
		return new FindByFullnameData(modelAPI, fullname).find();
	}

}
