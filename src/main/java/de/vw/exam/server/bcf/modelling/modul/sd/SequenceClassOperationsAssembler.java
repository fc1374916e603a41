/*
 * Builds, for each requested class id, one RefContextTO whose element pool holds the operations
 * visible on that class and its bases together with their arguments, the classes involved, and
 * enums with their literals. assemble checks that the requested classes are visible and then
 * handles one class at a time. For each class it creates a new set of three sibling bulk
 * assemblers with init, registers class and operation ids through assembleForClass, and then
 * gathers each assembler's assembleAll output into the pool. Operations that fail the visibility
 * check are left out. Attributes and similar elements add one artificial operation each instead of
 * a single operation.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.EnumWithLiteralsTOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDOperationDetailTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * This Assembler takes the classes of sequence diagram lifelines, resolves the
 * class-to-operations dependencies and assembles them into lists below one
 * {@link RefContextTO} instance per class.
 */
public class SequenceClassOperationsAssembler extends ElementTOAssembler {

	/**
	 * Element types passed to getOrCreateTO when registering classes and operations.
	 */
	private static final EClass CLASS_TYPE = SequenceDiagramPackage.Literals.SD_CLASS_TO;
	private static final EClass OP_TYPE = SequenceDiagramPackage.Literals.SD_OPERATION_DETAIL_TO;

	/**
	 * Null until init runs, and replaced for every class in assemble.
	 */
	private SDClassTOBulkAssembler classAssembler = null;

	private SDOperationTOBulkAssembler<SDOperationDetailTO> operationAssembler = null;

	private EnumWithLiteralsTOBulkAssembler enumAssembler = null;

	public SequenceClassOperationsAssembler(String xmSessionId,
			HasModelAPI hasModelAPI) {
		super(xmSessionId, hasModelAPI);
	}

	/**
	 * The class assembler is the master and the other two are created as its siblings; since all
	 * three fields are replaced, elements registered for one class do not appear in the next
	 * class's context.
	 */
	private void init() {
		SDClassTOBulkAssembler master = SDClassTOBulkAssembler.getAsSiblingOf(
				null, sessionId, hasModelAPI);
		classAssembler = master;
		operationAssembler = SDOperationTOBulkAssembler.getAsSiblingOf(master,
				sessionId, hasModelAPI);
		enumAssembler = EnumWithLiteralsTOBulkAssembler.getAsSiblingOf(master,
				sessionId, hasModelAPI);
	}

	/**
	 * @param classIds Ids of classes of sequence diagram lifelines
	 */
	public List<RefContextTO> assemble(List<String> classIds) {
		List<RefContextTO> result = new ArrayList<RefContextTO>();
		// Converts XML ids to persistent ids; the visibility check covers all of them before any
		// work starts.
		List<Long> poIds = IdUtil.xmlAsPOList0(classIds);
		
		// Visibility
		AuthModelHolder.getAuthModel().checkVisible(poIds);
		
		// Produces one RefContextTO per class id, in input order.
		for (Long poId : poIds) {
			// Must run before assembleForClass, which registers ids on the fresh assemblers.
			init();
			assembleForClass(poId);

			RefContextTO refContext = AnyEditorMeta.FACTORY
					.createRefContextTO();
			List<ModelElementTO> pool = refContext.getContainedElementsPool();
			Collection<SDOperationDetailTO> operations = operationAssembler
					.assembleAll();
			
			// visibility
			AuthModelHolder.getAuthModel().collectVisibilities(IdUtilTO.asPOList0(operations), null);
			
			// Visibilities are collected for all operations before each one is checked; an
			// invisible operation is removed from the collection and left out of the pool.
			Iterator<SDOperationDetailTO> it = operations.iterator();
			while (it.hasNext()) {
				SDOperationDetailTO operationTO = it.next();
				
				// visibility
				if(!AuthModelHolder.getAuthModel().isVisible(IdUtilTO.asPO(operationTO))) {
					it.remove();
					continue;
				}
				// Each visible operation goes into the pool immediately followed by its arguments.
				pool.add(operationTO);
				List<SDArgumentTO> arguments = operationTO.getArguments();
				pool.addAll(arguments);
			}
			// Classes are added after all operations, including the base classes registered in
			// assembleForClass.
			pool.addAll(classAssembler.assembleAll());
			
			// Each enum is immediately followed by its literals.
			for (EnumWithLiteralsTO enumWith : enumAssembler.assembleAll()) {
				pool.add(enumWith);
				pool.addAll(enumWith.getLiterals());
			}
			result.add(refContext);
		}

		return result;
	}

	/**
	 * Resolves class-to-operations dependencies and registers the classes and
	 * operations at the bulk assemblers.
	 * 
	 * @param classPoId POId of the given class
	 */
	private void assembleForClass(Long classPoId) {
		// Loads the class element without its detail; a detail is loaded only for mapping classes,
		// which are the only kind whose lean flag is read.
		IElement classPo = modelAPI.getElementById(classPoId,
				ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS, false);
		classPo.getVersion();

		final ElementKind classPoKind = classPo.getElementKind();
		boolean isLeanMapping = false;
		if (classPoKind == ElementKind.MAPPING_CLASS) {
			// -> the detail PO is needed to read the lean flag
			XmElementDetailPO detailPo = modelAPI.getElementById(classPoId,
					ElementKind.MAPPING_CLASS.getSingleton(), true).getDetail();
			isLeanMapping = ((XmMappingClassPO) detailPo).isLean();
		}
		// Maps each class id, for the class itself and its bases, to the operations or attributes
		// visible there.
		Map<Long, List<IElement>> opOrAttrs = new InheritanceUtil(modelAPI)
				.calculateVisibleOperationOrAttributesAtBases(classPoId);

		for (Map.Entry<Long, List<IElement>> entry : opOrAttrs.entrySet()) {

			// Every class in the map is registered, so base classes appear in the pool alongside
			// the requested class.
			Long currentClassPoId = entry.getKey();
			String currentClassId = IdUtil.asXML(currentClassPoId);
			/*TODO(performance) get detail for class/operations when needed*/
			classAssembler.getOrCreateTO(currentClassId, CLASS_TYPE);
			
			for (IElement currentOpOrAttr : entry.getValue()) {
				Long currentOpOrAttrPoId = currentOpOrAttr.getPOId();

				// Loaded with its detail, because the element kind and the Python type are read
				// from the detail.
				IElement element = modelAPI.getElementById(currentOpOrAttrPoId,
						ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION,
						true);

				// -> details needed for the element kind and python type
				XmElementDetailPO opOrAttrPo = element.getDetail();
				// These elements register one operation id per artificial operation. The set of
				// artificial operations depends on the lean flag of the mapping and on whether the
				// Python type is EVENT.
				if (ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION
						.contains(opOrAttrPo.getElementKind())) {
					/*
					 * Elements with artificial operations (e.g. attributes)
					 * contribute one operation per artificial operation.
					 */
					PythonType pyType = AttributePOUtil.getPyType(opOrAttrPo);
					boolean isPythonTypeEvent = pyType == PythonType.EVENT;
					Set<ArtificialOperationsEnum> aoes = OperationTemplate
							.getArtificialOperations(element, isLeanMapping, isPythonTypeEvent);
					for (ArtificialOperationsEnum aoe : aoes) {
						final String currentOpId = aoe.getOpId(currentOpOrAttrPoId);
						/*TODO(performance) get detail for class/operations when needed*/
						operationAssembler.getOrCreateTO(currentOpId, OP_TYPE);
					}
				} else {
					// A plain operation is registered under its own XML id.
					String currentOpId = IdUtil.asXML(currentOpOrAttrPoId);
					/*TODO(performance) get detail for class/operations when needed*/
					operationAssembler.getOrCreateTO(currentOpId, OP_TYPE);
				}
			}
		}
	}

}
