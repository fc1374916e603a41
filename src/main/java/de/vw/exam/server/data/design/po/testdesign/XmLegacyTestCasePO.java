package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A legacy test case (XMELMTLEGACYTC): a main flow without variants.
 */
@Entity
@Table(name = "XMELMTLEGACYTC")
public class XmLegacyTestCasePO extends XmAbstractTestCasePO {
}
