package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test composition (XMELMTTESTCOMPOSITION).
 */
@Entity
@Table(name = "XMELMTTESTCOMPOSITION")
public class XmTestCompositionPO extends XmAbstractCompositionPO {
	// the columns are those of every composition
}
