package de.vw.exam.server.data.design.po.testlibrary;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An operation declared by an interface (XMELMTOPDECL).
 */
@Entity
@Table(name = "XMELMTOPDECL")
public class XmOperationDeclarationPO extends XmAbstractOperationPO {
	// the columns are those of every operation
}
