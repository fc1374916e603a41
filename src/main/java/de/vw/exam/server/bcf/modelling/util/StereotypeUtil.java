package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Set;

/**
 * Interne Hilfsklassen fuer Stereotypenunterstuetzung.
 */
public class StereotypeUtil 
{
	private StereotypeUtil() {}
	
	/**
	 * Ob der Stereotype auf alle gegebenen Elementtypen anwendbar ist und ob die Verwendung durch Benutzer
	 * erlaubt ist.
	 */
	public static boolean isApplicableToAllTypes(Set<ElementKind> elementKinds, XmStereotypePO po) 
	{
		// An empty elementKinds set gives true for any stereotype a user may assign, because
		// containsAll of an empty set is true.
		return (isAssignableByUser(po) && po.getApplicableTo().containsAll(elementKinds));
	}
	
	/**
	 * Ob der Stereotype durch Benutzer verwendet werden darf.
	 */
	public static boolean isAssignableByUser(XmStereotypePO po) {
		// System objects are never assignable by users.
		if (po.isSystemObject()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Ob der Stereotype durch Benutzer fuer den gegebenen Elementtyp vorgesehen ist.
	 */
	public static boolean isApplicable(ElementKind elementKind, XmStereotypePO po) 
	{
		return isAssignableByUser(po) && po.getApplicableTo().contains(elementKind);
	}
	
	/**
	 * Ob der Stereotyp fuer den gegebenen Elementtyp vorgesehen ist - unabhaengig von der Benutzerzuweisung.
	 */
	public static boolean isApplicableSystem(ElementKind elementKind, XmStereotypePO po) 
	{
		// Unlike isApplicable, this also accepts system stereotypes.
		return po.getApplicableTo().contains(elementKind);
	}
}
