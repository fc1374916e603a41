/*
 * Builds parameter-manager TOs for parameter sets and test flows. Each set's SO becomes a content
 * TO whose container instances hold value TOs, while the containers and parameters they reference
 * are collected once in shared pools. The three maps are those pools: they are keyed by XML id and
 * filled lazily by getPMParameterContainerTO and getPMParameterTO. assembleParameterSetElements
 * clears them for each set and copies them into a RefContextTO. Subclasses supply the content TO,
 * SO and value TO, and go through the fill methods so the pools are filled before
 * sortParameterValues runs. The pools keep state across calls until they are cleared.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.ECollections;

/**
 * Assembles PM TOs for parameter sets and test flows.
 */
public abstract class BaseParameterManagerRefContextTOAssembler<T extends PMParameterSetContentTO & LockedObjectTO, S extends PMParameterSetSO> 
   extends LockedObjectTOAssembler {
   
   /**
    * Container TOs by XML id; a second reference to the same container returns the cached TO
    * instead of reloading it.
    */
   protected final Map<String, PMParameterContainerTO> pmParameterContainerTOs = new HashMap<>();
   protected final Map<String, PMParameterTO> pmParameterTOs = new HashMap<>();
   /**
    * Holds only parameters whose element has version detail; this map is handed to the value
    * comparator.
    */
   protected final Map<String, XmParameterPO> pmParameterPOs = new HashMap<>();

   private final ElementKind elementKind;
   /**
    * Fills the enum reference and returns the default value for each parameter TO.
    */
   private WithPythonEnumRefTOAssembler withPythonEnumRefToAssembler;
      
   public BaseParameterManagerRefContextTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
      super(sessionId, hasModelAPI);
      this.elementKind = elementKind;
      this.withPythonEnumRefToAssembler = new WithPythonEnumRefTOAssembler(sessionId, modelAPI);
   }
   
   
   /**
    * Checks read access on all ids, loads them in one batch with detail, and returns one
    * RefContextTO per id in input order. A set is assembled as a test flow only when this
    * assembler's kind is LEGACY_TEST_CASE.
    */
   public List<RefContextTO> assembleParameterSetElements(List<Long> parameterSetIds) {
      AuthModelHolder.getAuthModel().checkReadable(parameterSetIds);
      
      List<RefContextTO> result = new ArrayList<>();
      Map<Long, IElement> map = modelAPI.getElementsById(parameterSetIds, elementKind, true);
      for (Long parameterSetId : parameterSetIds) {
         IElement element = map.get(parameterSetId);
         
         element.getDetail();
         RefContextTO refContextTO =  AnyEditorMeta.FACTORY.createRefContextTO();
         // Cleared for each set so that each RefContextTO's pool lists only the containers and
         // parameters reached from that set. The parameter POs are cleared too, so sorting sees
         // only the current set.
         pmParameterContainerTOs.clear();
         pmParameterTOs.clear();
         pmParameterPOs.clear();
         PMParameterManagedElementCTO cto = assembleCTO(Collections.singletonList(element), 
               ElementKind.LEGACY_TEST_CASE == elementKind, false);
         fillEditableElementTOOnLoad(cto, element.getElementKind(), element, true);
      
         refContextTO.setContextResident(cto);
         // The pools are read after assembleCTO, which filled them while walking the set's
         // instances and values.
         refContextTO.getContainedElementsPool().addAll(pmParameterContainerTOs.values());
         refContextTO.getContainedElementsPool().addAll(pmParameterTOs.values());
         result.add(refContextTO);
      }
   
      return result;
   }


   /**
    * Versioned elements get full content from the subclass. Unversioned ones become invisible
    * placeholders whose fullname, name and id are all the element's XML id, so the list keeps one
    * entry per input element.
    */
   protected PMParameterManagedElementCTO assembleCTO(List<IElement> parameterSets, boolean isTestFlow, boolean forPMEditor) {
      
      PMParameterManagedElementCTO container = null;
      if(isTestFlow){
         container = ParameterMeta.FACTORY.createPMTestFlowCTO();
      } else {
         container = ParameterMeta.FACTORY.createPMParameterSetCTO();
      }
      
      for(IElement parameterSet : parameterSets) {
         if (parameterSet.hasVersion()) {
            PMParameterSetContentTO contentTO = assemblePMParameterSetContentTO(parameterSet, forPMEditor);
            container.getParameterSets().add(contentTO);
         } else {
            // parameter set without version: invisible placeholder
            PMLoadedParameterSetTO deadLinkTO = ParameterMeta.FACTORY.createPMLoadedParameterSetTO();
            String psId = IdUtilElement.asXML(parameterSet);
            deadLinkTO.setPackageFullname(NameUtil.createFullnameTO(psId));
            deadLinkTO.setName(NameUtil.createSimpleNameTO(psId));
            deadLinkTO.setVisible(false);
            deadLinkTO.setId(psId);
            container.getParameterSets().add(deadLinkTO);
         }
      }
      return container;
   }
   
   
   protected abstract T assemblePMParameterSetContentTO(IElement element, boolean forPMEditor);
   
   
   protected S fillPMParameterSetContentTO(T to, IElement element) {
      // Filled first because the name used for the SO's full name is read back from the TO.
      fillLockedObjectTOOnLoad(to, elementKind, element, true);
      String name = to.getName().getDisplayText();
      FullnameTO packageName = getPackageName(element);
      to.setPackageFullname(packageName);
      IFullNameFetcher fullName = new FullNameStringFetcher(packageName.getDisplayText(), name);

      S so = getSO(fullName, element.getDetail());

      for (PMInstanceSO pmInstanceSO : so.getInstances()) {
         PMParameterContainerInstanceTO instanceTO = assemblePMParameterContainerInstanceTO(pmInstanceSO, false);
         to.getParameterContainerInstances().add(instanceTO);
      }
      // Sorting runs only after all instances are assembled, since the comparator reads
      // pmParameterPOs, which those assemblies fill.
      sortParameterValues(to);
      return so;
   }


   protected abstract S getSO(IFullNameFetcher fullName, XmElementDetailPO detail);


   /**
    *  Sorts the parameter values of each container instance using the loaded parameter POs.
    */
   private void sortParameterValues(PMParameterSetContentTO content) {
      Comparator<PMParameterValueTO> cmp = new PMParamValueTOComparator(pmParameterPOs);
      
      for(PMParameterContainerInstanceTO inst : content.getParameterContainerInstances()){
         
         ECollections.sort(inst.getParameterValues(), cmp);
      }
   }
   
   /**
    * The container is looked up before any values, so its parameters are registered even if this
    * instance sets none. isInherited is passed through to every value.
    */
   protected PMParameterContainerInstanceTO assemblePMParameterContainerInstanceTO(PMInstanceSO pmInstanceSO, boolean isInherited) {
      PMParameterContainerInstanceTO result = ParameterMeta.FACTORY.createPMParameterContainerInstanceTO();

      String parameterClassId = pmInstanceSO.getClazzId();
      // registers the container and its parameters in the pools
      getPMParameterContainerTO(parameterClassId);

      result.setParameterContainerId(parameterClassId);

      for (PMValueSO pmValueSO : pmInstanceSO.getValues()) {
         PMParameterValueTO pmParameterValueTO = assemblePMParameterValueTO(pmValueSO, isInherited);
         result.getParameterValues().add(pmParameterValueTO);
      }
      return result;
   }
   
   protected abstract PMParameterValueTO assemblePMParameterValueTO(PMValueSO pmValueSO, boolean isInherited);
   
   
   protected void fillPMParameterValueTO(PMParameterValueTO pmValueTO, PMValueSO pmValueSO, boolean isInherited) {
      String parameterID = pmValueSO.getParamId();
      pmValueTO.setParameterId(parameterID);
      // registers the parameter in the pool
      getPMParameterTO(parameterID);
      ExamExpressionTO examExpressionTO = createExamExpressionTO(pmValueSO.getValue());
      // An inherited value goes to the inherited slot and leaves value unset, so the TO tells an
      // inherited value from one set directly.
      if(isInherited){
         pmValueTO.setInheritedValue(examExpressionTO); 
      } else {
         pmValueTO.setValue(examExpressionTO);
      }
   }


   /**
    * Cached lookup. An element that is neither a class nor a group yields null and is not cached,
    * so it is reloaded on every call. A found container is cached before its parameters are
    * walked.
    */
   protected PMParameterContainerTO getPMParameterContainerTO(String toId) {
      PMParameterContainerTO result = pmParameterContainerTOs.get(toId);
      if(result != null) return result;

      Long poId = IdUtil.asPO(toId);
      IElement element = modelAPI.getElementById(poId, Arrays.asList(ElementKind.PARAMETER_CLASS, ElementKind.PARAMETER_GROUP), false);
      
      if(ElementKind.PARAMETER_CLASS.equals(element.getElementKind())) {
         result = ParameterMeta.FACTORY.createPMParameterClassTO();
         fillElementTO((ModelElementTO) result, ElementKind.PARAMETER_CLASS, element);
      } else if (ElementKind.PARAMETER_GROUP.equals(element.getElementKind())){
         result = ParameterMeta.FACTORY.createPMParameterGroupTO();
         fillElementTO((ModelElementTO) result, ElementKind.PARAMETER_GROUP, element);
      } else {
         return result;
      }
      pmParameterContainerTOs.put(toId, result);

      // register the parameters of the container
      Map<Long, IElement> parameters = modelAPI.findElementsByParentId(poId, ElementKind.PARAMETER.getSingleton(), false);
      // Visibilities are collected for the child parameters before their ids are added to the
      // container.
      AuthModelHolder.getAuthModel().collectVisibilities(parameters.keySet(), parameters);
      for(IElement parameter : parameters.values()){
         String paramId =  IdUtilElement.asXML(parameter);
         result.getParameterIds().add(paramId);

         getPMParameterTO(paramId);
      }
      
      return result;
   }   
   
   /**
    * Memoized lookup: it loads the parameter with detail, fills the enum reference and default,
    * sets the parent id as the class id, and caches the TO. The PO is kept only when version
    * detail exists, so parameters without it are absent from the comparator's map.
    */
   public PMParameterTO getPMParameterTO(String id) {
      PMParameterTO result = pmParameterTOs.get(id);
      if(result == null) {
         result = ParameterMeta.FACTORY.createPMParameterTO();
         IElement parameter = modelAPI.getElementById(IdUtil.asPO(id), ElementKind.PARAMETER, true);
         fillElementTO(result, ElementKind.PARAMETER, parameter);
         ExamExpressionTO defaultExpr = withPythonEnumRefToAssembler.fillEnumRefAndReturnDefault(result, parameter);
         result.setDefaultValue(defaultExpr);
         result.setParameterClassId(IdUtil.asXML(parameter.getParentId()));
         pmParameterTOs.put(id, result);
         if(parameter.hasVersionDetail()) {
            pmParameterPOs.put(id, (XmParameterPO) parameter.getDetail());
         }
      } 
      return result;
   }
}
