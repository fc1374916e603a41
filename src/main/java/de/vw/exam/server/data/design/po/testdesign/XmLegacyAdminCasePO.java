package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A legacy admin case (XMELMTLEGACYAC): a main flow without variants.
 */
@Entity
@Table(name = "XMELMTLEGACYAC")
public class XmLegacyAdminCasePO extends XmAbstractAdminCasePO {
}
