/*
 * Stands for one enum data type of an imported service. It keeps the EnumProto, creates an
 * XmEnumPO under the given parent through the creator, and names it from the proto name made
 * Python conformant. Matching and updating are inherited unchanged.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.testlibrary.XmEnumPO;
import de.vw.exam.shared.common.someip.NameUtil;
import de.vw.exam.shared.common.someip.exammodel.EnumProto;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Helps to deal with an Enum data type occurring in a service.
 * 
 *
 */
public class ServiceEnumHelper extends ServiceStructElementHelper<XmEnumPO>
{
  private EnumProto proto;
  
  public ServiceEnumHelper(ServiceXmPOManager creator, EnumProto proto) {
    super(creator, ElementKind.ENUM, XmEnumPO.class);
    this.proto = proto;
  }
  
  /**
   * The updater reads the literals from this proto to build child helpers once this enum has an
   * element id.
   */
  public EnumProto getEnumProto() {
    return proto;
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
  
}
