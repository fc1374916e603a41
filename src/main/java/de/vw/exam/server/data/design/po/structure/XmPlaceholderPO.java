package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A placeholder (XMELMTPLACEHOLDER): an element that only has a name standing for another one.
 */
@Entity
@Table(name = "XMELMTPLACEHOLDER")
public class XmPlaceholderPO extends XmElementDetailPO {
}
