package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A composition (XMELMTCOMPOSITION).
 */
@Entity
@Table(name = "XMELMTCOMPOSITION")
public class XmCompositionPO extends XmAbstractCompositionPO {
	// the columns are those of every composition
}
