/*
 * Turns the plain-text and reference fragments that the TextAssembler base class feeds in into a
 * list of TextFragmentTO objects, adding plain text as suffixes and references as reference TOs.
 * For each reference the element is looked up, and its display name is built by a nested
 * StringTextAssembler that writes into the shared builder text. Ids of arguments and artificial
 * operations take their names from an OperationTemplate. When the element is missing or cannot be
 * loaded, the id wrapped in '@' is added instead. After assembly, updateVisibility marks every
 * reference the auth model reports as invisible.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.TextAssembler;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

/**
 * Wandelt TextFragmentTOs in einen String mit Referenzen um.
 */
public class TOTextAssembler extends TextAssembler 
{
	private final List<TextFragmentTO> fragments;
	/**
	 * Holds the name of one reference at a time; addReference reads it and then resets its length
	 * to 0.
	 */
	private final StringBuilder text = new StringBuilder();
	private final StringTextAssembler stringTextAssembler;
	
	public TOTextAssembler(List<TextFragmentTO> fragments, IModelAPI modelAPI, String sessionId) 
	{
		super(modelAPI, sessionId);
		this.fragments = fragments;
		// The nested assembler gets this same builder, so everything it writes ends up in text.
		this.stringTextAssembler = new StringTextAssembler(text, this.modelAPI, this.sessionId);
	}

	@Override
	public void addTextFragment(String fragment, boolean isReference) 
	{
		if (!isReference) {
			NameUtil.addSuffix(fragments, fragment);
			return;
		}

		try {
			// True means a reference or a placeholder was added; false (element not found) falls
			// through to the '@' fallback below.
			if (addTextFragment(fragment)) {
				return;
			}
		} catch (NonExistentElementException | NonExistentVersionException e) {
			// After logging, control falls through to the same fallback as for a missing element.
			ExamLogger.getLogger(TOTextAssembler.class).error(LogCode.ERR_MODELLING_INTERNAL, e, "Error loading elements", e.getMessage());
		}

		// in diesem Fall wird die Referenz trotzdem zurueckgegeben
		final char linkTag = '@';
		// Adds the raw id enclosed in '@' as text, for example "@abc@" for the fragment "abc".
		NameUtil.addSuffix(fragments, linkTag, fragment, linkTag);
	}
	
	/**
	 * Elementtypen, bei denen Abhaengigkeit von fullName vorliegt (Operationsnamen; fullName ändert sich dann)
	 */
	private static final EnumSet<ElementType> NEEDS_OPTEMPLATE = 
			EnumSet.of(ElementType.ARGUMENT, ElementType.ARTIFICIAL_OPERATION, ElementType.ARTIFICIAL_OPERATION_ARGUMENT);
	
	private boolean addTextFragment(String fragment)
	{
		Long id = IdUtil.asPO(fragment); // ID wird in Langform uebergeben

		IElement po = findElementById(id);
		if (po==null) { // Element doesn't exist
			return false;
		}

		ElementKind elementKind = po.getElementKind();
		// The type is derived from the id string, not from the loaded element; a null type takes
		// the general path at the end.
		ElementType elementType = ElementType.getFromId(fragment);

		if (elementType!=null && NEEDS_OPTEMPLATE.contains(elementType)) 
		{
			OperationTemplate op = getElementForOperationTemplate(fragment, id, elementType, elementKind);

			if (elementType==ElementType.ARTIFICIAL_OPERATION) {
				// Elementtyp ist bekannt
				addReference(fragment, ElementKind.ARTIFICIAL_OPERATION, op.getName());
				return true;
			}

			// lokale Id des Arguments innerhalb der Operation
			String localIdString = IdUtil.getLocalId(fragment);
			// May be null when the argument no longer exists in the operation; that case gets the
			// '@' placeholder.
			OpArgumentSO so = op.getArgument(localIdString);
			String name = so!=null ? so.getName() : null;
			if (name==null) {
				// Argument wurde gelöscht
				final char linkTag = '@';
				NameUtil.addSuffix(fragments, linkTag, fragment, linkTag);
				return true;
			}
			addReference(fragment, ElementKind.ARGUMENT, name);
			return true;
		}

		// Fuer andere Elementtypen wird der Type weiterhin dediziert
		String name = po.getName();
		// Every other element type keeps its own kind and its own name.
		addReference(fragment, elementKind, name);
		return true;
	}

	/**
	 * Sucht das Element mit der gegebenen Id
	 * @return null, wenn keines da ist
	 */
	private IElement findElementById(Long id) {
		Set<Long> ids = Collections.singleton(id);
		// The set holds a single id, so the first map value, if any, is the element; an empty map
		// means not found.
		Map<Long, IElement> map = modelAPI.findElementsById(ids, ElementKindUtil.ELEMENT_ALL_PERSISTENT, false);
		if (map.isEmpty()) {
			return null;
		}
		return map.values().iterator().next();
	}

	private OperationTemplate getElementForOperationTemplate(String fragment, Long id, ElementType elementType,
			ElementKind elementKind) 
	{
		// fuer diese, benoetigen wir eine zusaetzliche Information, naemlich das Elternteil !!!!
		IElement po = modelAPI.getElementById(id, elementKind.getSingleton(), true);
		// Both artificial kinds resolve the template from the fragment, and requireNonNull throws
		// if none is found; ARGUMENT resolves it through a full-name fetcher for the id.
		if (elementType!=ElementType.ARGUMENT) {
			return Checks.requireNonNull( OperationTemplate.getOperationTemplate(fragment, po, null) );
		} else {
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, id);
			return OperationTemplate.getOperationTemplate(fullName, po);
		}
	}

	private void addReference(String fragment, ElementKind elementKind, String rawName) 
	{ 
		// Names of these kinds are quoted, for example Foo becomes 'Foo'.
		final boolean isString = ElementKindUtil.REFERENCED_IN_PYTHON_AS_STRING.contains(elementKind);
		if (isString) {
			text.append('\'');
		}
		// Lets the nested assembler resolve any references inside the name itself.
		stringTextAssembler.addTextFragments(rawName);
		if (isString) {
			text.append('\'');
		}
		String name = text.toString();
		// Cleared so the next reference starts from an empty builder.
		text.setLength(0);
		NameUtil.addReference(fragments, fragment, elementKind, name, true);
	}	
	
	/**
	 * Ergänzt die Sichtbarkeitsinformation.
	 */
	public void updateVisibility() {
		Set<Long> referencedIds = collectReferencedIds();
		// Visibilities are collected in one bulk call before updateTextReferenceTOs checks each
		// reference with isVisible.
		AuthModelHolder.getAuthModel().collectVisibilities(referencedIds, null);
		updateTextReferenceTOs();
	}
	
	private Set<Long> collectReferencedIds() {
		// A set, so an element referenced several times is collected once.
		Set<Long> referencedIds = new HashSet<>(fragments.size());
		for (TextFragmentTO fragment : fragments) {
			if (!(fragment instanceof TextReferenceTO)) {
				continue;
			}
			TextReferenceTO reference = (TextReferenceTO) fragment;
			String idString = reference.getId();
			referencedIds.add(IdUtil.asPO(idString));
		}
		return referencedIds;
	}

	private void updateTextReferenceTOs() {
		for (TextFragmentTO fragment : fragments) {
			if (!(fragment instanceof TextReferenceTO)) {
				continue;
			}
			TextReferenceTO reference = (TextReferenceTO) fragment;
			String idString = reference.getId();

			Long id = IdUtil.asPO(idString);
			boolean visible = AuthModelHolder.getAuthModel().isVisible(id);
			if (!visible) {
				// An invisible reference shows its raw id as display text and tooltip, quoted for
				// the same kinds as in addReference, for example 'id'.
				if (ElementKindUtil.REFERENCED_IN_PYTHON_AS_STRING.contains(reference.getType())) {
					idString = '\'' + idString + '\'';
				}
				reference.setDisplayText(idString);
				reference.setTooltip(idString);
				reference.setVisible(false);
			}
		}

	}
	
}
