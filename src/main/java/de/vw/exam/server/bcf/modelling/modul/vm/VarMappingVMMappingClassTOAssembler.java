/*
 * Builds, for each requested mapping class, a transfer object listing every child mapping variable
 * with its default shortname, plus a pool of all class, variable and shortname TOs it contains.
 * assemble checks visibility, loads the classes and calls assembleVMMappingTOs for each one. That
 * method queries the children and their default-shortname relations and returns the mappings
 * sorted by VmMappingComparator.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.MappingClassTO;
import de.vw.exam.shared.ws1.base.MappingVariableTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassesCTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VarMappingVMMappingClassTOAssembler extends LockedObjectTOAssembler {

  public VarMappingVMMappingClassTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }

  /**
   * Ids arrive as XML strings and are converted before the visibility check. Each class found
   * yields its own VMMappingClassesCTO holding exactly that one class. Ids the model load does not
   * return produce no entry, so the result may be shorter than the input.
   */
  public List<VMMappingClassesCTO> assemble(List<String> mappingClass) {

    List<VMMappingClassesCTO> result = new ArrayList<VMMappingClassesCTO>(mappingClass.size());

    List<Long> mappingClassIds = IdUtil.xmlAsPOList0(mappingClass);
    AuthModelHolder.getAuthModel().checkVisible(mappingClassIds);
    Map<Long, IElement> mappingClasses = modelAPI.getElementsById(mappingClassIds, ElementKind.MAPPING_CLASS, true);

    for (IElement mClass : mappingClasses.values()) {
      VMMappingClassesCTO response = VarMappingMeta.FACTORY.createVMMappingClassesCTO();
      // A HashSet, so a TO object placed here twice is pooled only once.
      Set<ModelElementTO> elementsPool = new HashSet<ModelElementTO>();
      
      mClass.getVersion();

      VMMappingClassTO vmMappingClassTO = VarMappingMeta.FACTORY.createVMMappingClassTO();

      MappingClassTO mappingClassTO = BaseMeta.FACTORY.createMappingClassTO();
      fillElementTO(mappingClassTO, mClass.getElementKind(), mClass);
      vmMappingClassTO.setMappingClass(mappingClassTO);

      // The mappings are built first, and building them also fills elementsPool with their
      // variable and shortname TOs.
      vmMappingClassTO.getMappings().addAll(assembleVMMappingTOs(mClass, elementsPool));

      elementsPool.add(mappingClassTO);

      response.getClasses().add(vmMappingClassTO);

      response.getContainedElementsPool().addAll(elementsPool);

      result.add(response);
    }

    return result;
  }

  /**
   * Every child variable gets a mapping built only from the model, not from stored
   * variable-mapping content, so simulation variable, unit, task and description are not set. One
   * relation query is made per variable.
   */
  private List<VMMappingTO> assembleVMMappingTOs(IElement parentMC, Set<ModelElementTO> elementsPool) {
    List<VMMappingTO> result = new ArrayList<VMMappingTO>();

    Map<Long, IElement> mappingVars = modelAPI.findElementsByParentId(parentMC.getPOId(), ElementKind.MAPPING_VARIABLE.getSingleton(), true);

    // Only variables with a version detail are entered, and this map is what VmMappingComparator
    // receives for sorting.
    Map<Long, XmElementDetailPO> mappingVarDetails = new HashMap<Long, XmElementDetailPO>(mappingVars.size());
    for (IElement element : mappingVars.values()) {
      if (element.hasVersionDetail()) {
        mappingVarDetails.put(element.getPOId(), element.getDetail());
      }
      VMMappingTO vmMappingTO = VarMappingMeta.FACTORY.createVMMappingTO();

      MappingVariableTO mappingVariableTO = BaseMeta.FACTORY.createMappingVariableTO();

      fillElementTO(mappingVariableTO, element.getElementKind(), element);
      vmMappingTO.setReferredAttribute(mappingVariableTO);

      Long mappingVariableId = element.getPOId();
      Map<Long, IElement> defaultShortNames = modelAPI.findElementsRelatedFrom(IdUtil.asPOList0(mappingVariableId),
                                                                               RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(),
                                                                               ElementKind.SHORT_NAME.getSingleton(), false);

      Iterator<IElement> shortnameIt = defaultShortNames.values().iterator();
      // If several related shortnames are returned, only the first in iteration order is used.
      IElement defaultShortName = shortnameIt.hasNext() ? shortnameIt.next() : null;
      if (defaultShortName != null) {
        vmMappingTO.setShortnameName(defaultShortName.getName());
        ShortnameTO shortnameTO = BaseMeta.FACTORY.createShortnameTO();
        fillElementTO(shortnameTO, ElementKind.SHORT_NAME, defaultShortName);
        
        // The same shortname TO serves as both the default and the explicit ref.
        // VarMappingRefContextTOAssembler.getDefaultMappings, by contrast, sets only the default.
        vmMappingTO.setDefaultShortname(shortnameTO);
        vmMappingTO.setShortnameRef(shortnameTO);
        elementsPool.add(shortnameTO);
      }
      
      elementsPool.add(mappingVariableTO); 
      
      result.add(vmMappingTO);
    }

    Comparator<VMMappingTO> cmp = new VmMappingComparator(mappingVarDetails);
    // Sorting happens once, after all variables are processed, so the comparator sees the complete
    // detail map.
    Collections.sort(result, cmp);
    return result;
  }
}
