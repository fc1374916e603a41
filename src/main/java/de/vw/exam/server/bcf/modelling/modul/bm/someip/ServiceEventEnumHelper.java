/*
 * Stands for the single events enum below the events package of an imported service. Unlike the
 * data type enums, it takes the first existing child of kind ENUM as its match, whatever its name.
 * A renamed event enum is therefore reused and renamed instead of being deleted and created again.
 * Its update writes the Python conformant proto name and an empty description.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.testlibrary.XmEnumPO;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.EnumProto;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;

/**
 * Helps to deal with the "Events" EnumClass in the events package of an
 * imported service.
 * 
 *
 */
public class ServiceEventEnumHelper extends ServiceStructElementHelper<XmEnumPO>
{

  private EnumProto proto;

  public ServiceEventEnumHelper(ServiceXmPOManager creator, EnumProto proto) {
    super(creator, ElementKind.ENUM, XmEnumPO.class);
    this.proto = proto;
  }

  @Override
  public void createNewElement(long parentId) {
    XmEnumPO enumPO = creator.createEnum(getName(), parentId);
    setElement(enumPO);
  }

  @Override
  protected String getName() {
    return NameUtil.makePythonConformant(proto.getName(), true);
  }
  
  /**
   * If no child of kind ENUM is found, the helper stays unmatched and the updater creates a new
   * enum instead. With several ENUM children, the first one in iteration order wins.
   */
  @Override
  public void findMatchingElement(Collection<IElementVersionPO> existingElements) {
    // We accept any enum as a match -> name may have changed
    for (IElementVersionPO elmtVerPO : existingElements) {
      if (elmtVerPO.getElementKind() == ElementKind.ENUM)
      {
        setElement((XmEnumPO) elmtVerPO);
        return;
      }
    }
  }


  @Override
  public boolean updateElement() {
    return updateNameAndDescription(getName(), "");
  }
  
}
