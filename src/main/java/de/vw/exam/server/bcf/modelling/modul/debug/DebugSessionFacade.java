/*
 * Stateless EJB facade for debug sessions. Each public method first checks the DEBUG_TEST_RUN
 * functional right. `getDiagramStartLocation` delegates to a `DiagramStartLocationAssembler`.
 * `getEditableElement` resolves a container UUID, which may carry an artificial operation suffix,
 * together with an operation name. It then dispatches on the container's element kind to helpers
 * that build a browser TO or load a Python body through the injected `PythonBodySessionFacade`.
 * The declared interceptors handle entity manager creation, session handling and activity logging
 * around each call.
 */
package de.vw.exam.server.bcf.modelling.modul.debug;

import de.vw.exam.server.api.view.DebugLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.pb.PythonBodySessionFacade;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.types.DiagramLocationTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collections;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(DebugLocal.class)
@DeclareRoles({"AxisWS"})
@RolesAllowed({"AxisWS"})
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class})
public class DebugSessionFacade extends BaseBCF implements DebugLocal
{
	// Loads Python body elements for artificial operations and for operations implemented as
	// Python body.
	@EJB private PythonBodySessionFacade pbSessionFacade;
	
	
	/**
	 * return the diagram start location of the given container
	 */
	@Override
	public DiagramLocationTO getDiagramStartLocation(String sessionId, String containerId)
	{
		FunctionalRightsChecker.checkRights(FunctionalRight.DEBUG_TEST_RUN);
		
		DiagramStartLocationAssembler assembler = new DiagramStartLocationAssembler(sessionId, getHasModelAPI());
		return assembler.assembleDiagramStartLocation(containerId);
	}

	
	/**
	 * get the editable element for the given container and operation name,
	 * return null, if none could be determined
	 */
	@Override
	public ModelElementTO getEditableElement(String sessionId, String containerUuid, String opName)
	{
		FunctionalRightsChecker.checkRights(FunctionalRight.DEBUG_TEST_RUN);
		
		// get Id of the container
		{
			// When the id names an artificial operation, the UUID is the id minus that operation's
			// suffix; a 40-character id with a 4-character suffix yields its first 36 characters.
			String uuid = containerUuid;
			ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(containerUuid);
			if (aoe != null)
			{
				uuid = uuid.substring(0, uuid.length() - aoe.getOpIdSuffix().length());
			}

			// An unknown UUID raises `NonExistentElementException` carrying the already stripped
			// UUID.
			IElement targetElement = modelAPI.findElementByUUID(uuid, null, false);
			if (targetElement == null)
			{
				throw new NonExistentElementException(Collections.singleton(uuid));
			}

			Long containerId = IdUtilElement.asPO(targetElement);
			// The container must be visible to the caller before any element is built from it.
			AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(containerId));

			ElementKind containerKind = targetElement.getElementKind();


			XmImplementedAsKind implementedAs = XmImplementedAsKind.NOT_IMPLEMENTED_HERE;
			String operationTOID = null;

			// An artificial operation id is resolved directly from the container id, and the
			// operation name is not used.
			if (aoe != null)
			{
				implementedAs = XmImplementedAsKind.PYTHON_BODY;

				operationTOID = aoe.getOpId(containerId);
				return getEditableElementForPython(sessionId, operationTOID);
			}


			// Test flow containers go to the test flow helper without using the operation name.
			if (ElementKindUtil.TEST_FLOW_KINDS.contains(containerKind))
			{
				IElement flowElement = modelAPI.getElementById(containerId, ElementKindUtil.TEST_FLOW_KINDS, true);
				XmAbstractFlowPO flowPO = (XmAbstractFlowPO) flowElement.getDetail();
				return getEditableElementForTestFlow(sessionId, flowElement);
			}

			// An operation implementation container is itself the operation; its implementation
			// kind selects the TO.
			if (ElementKind.OPERATION_IMPLEMENTATION == containerKind)
			{
				IElement operationElement = modelAPI.getElementById(containerId, ElementKind.OPERATION_IMPLEMENTATION, true);
				XmOperationPO operationPO = (XmOperationPO) operationElement.getDetail();
				implementedAs = operationPO.getImplementedAs();
				operationTOID = IdUtil.asXML(containerId);
				return getEditableElementForOperation(sessionId, targetElement, operationTOID, implementedAs);
			}

			// For an implementation class, the operation is the child whose name equals `opName`;
			// when there is no such child, control falls through to the null result.
			if (ElementKind.IMPLEMENTATION_CLASS == containerKind)
			{
				IElement childPO = modelAPI.findElementByParentIdAndName(containerId, opName, ElementKind.OPERATION_IMPLEMENTATION.getSingleton(), true);
				if (childPO != null)
				{
					targetElement = childPO;
					XmOperationPO operationPO = (XmOperationPO) targetElement.getDetail();
					implementedAs = operationPO.getImplementedAs();
					operationTOID = IdUtilPO.asXML(operationPO);
					return getEditableElementForOperation(sessionId, targetElement, operationTOID, implementedAs);
				}
			}
			else if (ElementKindUtil.ELEMENT_CLASS_WITH_ARTIFICIALOPERATION.contains(containerKind))
			{
				// The first attribute type for which `opName` is an artificial operation name, and
				// whose named attribute child exists, decides the result. The attribute name is
				// `opName` without the operation's prefix.
				for (ElementKind attributeType : ElementKindUtil.getContainedAttributeTypes(containerKind))
				{
					aoe = ArtificialOperationsEnum.getByOperationName(opName, attributeType);
					if (aoe == null)
					{
						continue;
					}

					String attrName = opName.substring(aoe.getOpNamePrefix().length());
					IElement childPO = modelAPI.findElementByParentIdAndName(containerId, attrName, null, false);
					if (childPO == null)
					{
						continue;
					}

					implementedAs = XmImplementedAsKind.PYTHON_BODY;
					operationTOID = aoe.getOpId(IdUtilElement.asVAL(childPO));
					return getEditableElementForPython(sessionId, operationTOID);
				}
			}
			// Reached when no branch produced an element, for example for a container kind not
			// handled above.
			return null;
		}
	}

	/**
	 * get editable element of Python Body
	 */
	private ModelElementTO getEditableElementForPython(String sessionId, String operationTOID)
	{
		// The Python facade loads by id list, so the single id is wrapped, and the first loaded
		// element is returned.
		final String[] ids = { operationTOID };
		return (ModelElementTO) pbSessionFacade.load(sessionId, IdUtilTO.asEVIList0(ids)).get(0);
	}


	/**
	 * get the editable element TO for a given operation, return null, if not
	 * supported
	 */
	private ModelElementTO getEditableElementForOperation(String sessionId, IElement po, String operationTOID, XmImplementedAsKind implementedAs)
	{
		// Only sequence diagram and Python body implementations are supported; other kinds give
		// null.
		switch (implementedAs)
		{
			case SEQUENCE_DIAGRAM:
				BrowserElementTO result = BrowserMeta.FACTORY.createClassOperationBrowserTO();
				ElementKind resultKind = ElementKind.OPERATION_IMPLEMENTATION;
				BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
				// The XML id encodes the PO id together with its own kind and the
				// OPERATION_IMPLEMENTATION result kind.
				String id = IdUtil.asXML(po.getPOId(), po.getElementKind(), resultKind);
				assembler.assembleBrowserElementTO(id, po, result);
				return result;
			case PYTHON_BODY:
				return getEditableElementForPython(sessionId, operationTOID);
			default:
				return null;
		}
	}


	/**
	 * get the editable element TO for a test flow
	 */
	private ModelElementTO getEditableElementForTestFlow(String sessionId, IElement po)
	{
		BrowserElementTO result = null;
		// The element kind selects the browser TO type; kinds not listed give null before any
		// assembly is done.
		switch (po.getElementKind())
		{
			case TEST_CASE:
				result = BrowserMeta.FACTORY.createTestCaseBrowserTO();
				break;
			case ADMIN_CASE:
				result = BrowserMeta.FACTORY.createAdminCaseBrowserTO();
				break;
			case TEST_ACTIVITY:
				result = BrowserMeta.FACTORY.createTestActivityBrowserTO();
				break;
			case TEST_SEQUENCE:
				result = BrowserMeta.FACTORY.createTestSequenceBrowserTO();
				break;
			case LEGACY_TEST_CASE:
				result = BrowserMeta.FACTORY.createLegacyTestCaseBrowserTO();
				break;
			case LEGACY_ADMIN_CASE:
				result = BrowserMeta.FACTORY.createLegacyAdminCaseBrowserTO();
				break;
			default:
				return null;
		}
		
		BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
		String id = IdUtil.asXML(po.getPOId(), po.getElementKind(), po.getElementKind());
		assembler.assembleBrowserElementTO(id, po, result);
		return result;
	}
}
