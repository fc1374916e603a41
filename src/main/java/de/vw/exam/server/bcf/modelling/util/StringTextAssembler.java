package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.TextAssembler;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * Wandelt TextFragmentTOs in einen String mit Referenzen um.
 */
public class StringTextAssembler extends TextAssembler 
{
	/**
	 * The builder is owned by the caller. TOTextAssembler passes its own buffer and empties it
	 * after each reference.
	 */
	private final StringBuilder text;
	
	public StringTextAssembler(StringBuilder text, IModelAPI modelAPI, String sessionId)
	{
		super(modelAPI, sessionId);
		this.text = text;
	}
	/**
	 * Wie {@link #addTextFragments(String)}, faengt die Exceptions vom ModelAPI, welche eigentlich unmoeglich sind.
	 */
	@Override
	public void addTextFragment(String fragment, boolean isReference)
	{
		// Plain text is appended as it is. References are resolved to names.
		if (isReference) {
			try {
				Long referencedPOId = IdUtil.asPO(fragment);
				// Pruefung auf Existenz:
				IElement referencedPO = modelAPI.getElementById(referencedPOId);

				// The lookup above runs before the visibility check, so a missing element ends in
				// the catch branch whatever its visibility.
				boolean visible = AuthModelHolder.getAuthModel().isVisible(referencedPOId);
				if (visible) {
					addTextFragments(referencedPO.getName());
				} else {
					// An invisible element shows the raw id fragment, not its name.
					addTextFragments(fragment);
				}
			} catch (NonExistentElementException e) {
				// warum so eine Exception moeglich sein sollte, ist nicht klar
				ExamLogger.getLogger(StringTextAssembler.class).warn(de.vw.exam.server.shared.modelapi.util.LogCode.WARN_INTERNAL, e, "Error loading elements", e.getMessage());
				// in diesem Fall wird die Referenz trotzdem zurueckgegeben; dabei wird der Name
				// unveraendert gelassen
				TextWithLinksUtil.appendRef(text, fragment);
			}
		} else {
			TextWithLinksUtil.appendTxt(text, fragment);
		}
	}
}
