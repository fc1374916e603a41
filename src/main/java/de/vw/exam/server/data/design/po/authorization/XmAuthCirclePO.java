/*
 * Circle subtype of the shared subject table: rows whose DISCRIMINATOR is "C" load as this class,
 * which adds no columns.
 */
package de.vw.exam.server.data.design.po.authorization;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/** A user circle: groups belong to it; it is assigned to model domains. */
@Entity
@DiscriminatorValue("C")
public class XmAuthCirclePO extends XmAuthUserGroupOrCirclePO {

	private static final long serialVersionUID = 1L;
}
