package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.MappedSuperclass;

/**
 * Base of the admin cases (legacy or not).
 */
@MappedSuperclass
public abstract class XmAbstractAdminCasePO extends XmAbstractMainFlowPO {
}
