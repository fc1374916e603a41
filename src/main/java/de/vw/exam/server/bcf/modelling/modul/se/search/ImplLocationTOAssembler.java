/*
 * Finds occurrences of a search pattern in an expanded referencing string and builds a location
 * for each hit, with line, column, length and offset. With a String pattern, only reference
 * fragments whose id equals it are hits; with a java.util.regex.Pattern, only matches inside
 * plain-text lines are. find walks the fragments in order while four markers track the current
 * line, the column, the offset in the display text and the offset in the original text. In the
 * original-text offset a reference counts as its id plus two characters. Each hit takes the next
 * id from the counter and the full surrounding line from AbstractLocationFinder.getCompleteLine.
 */
package de.vw.exam.server.bcf.modelling.modul.se.search;

import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRTextIndexTO;
import de.vw.exam.shared.ws1.searchreplace.SdField;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class ImplLocationTOAssembler<T> {
	
	/**
	 * Either a reference id (String) or a compiled Pattern; a pattern of any other type yields no
	 * hits.
	 */
	private final T pattern;
	/**
	 * Own copy of the counter. Increments here do not change the value the caller passed in, so a
	 * caller that numbers locations of its own takes their ids from {@link #nextLocId()}.
	 */
	private int locUID;
	/**
	 * 1-based number of the line at the current position.
	 */
	private int lineIndex = 1;
	/**
	 * Column within the current line in display characters; reset to 0 after each newline.
	 */
	private int linePositionMarker = 0;
	/**
	 * Offset in the concatenated display text, newlines included; used to cut out the line of a
	 * hit.
	 */
	private int displayTextPositionMarker = 0;
	/**
	 * Offset in the original text; it advances like the display offset for plain text, but by the
	 * id length plus two for references.
	 */
	private int originalTextPositionMarker = 0;
	/**
	 * Inputs of the current find call, copied onto every location created during it.
	 */
	private String elementId;
	private String argumentId;
	private SdField fieldType;
	private ExpandedReferencingStringTO stringTO;
	
	// TODO LOCIDS shouldn't be passed to the finder
	public ImplLocationTOAssembler(T pattern, int locUID) {
		this.pattern = pattern;
		this.locUID =locUID;
	}
	
	public int nextLocId() {
		return locUID++;
	}
	
	/**
	 * argumentId stays null, so hits are plain SRImplLocationTO objects without a field type.
	 */
	public EList<SRImplLocationTO> find(String pElementId, ExpandedReferencingStringTO pStringTO) {
		return find(pElementId, null, null, pStringTO);
	}
	
	/**
	 * An empty argument id still makes each hit an SRImplLocationSdTO that carries the field type.
	 */
	public EList<SRImplLocationTO> find(String pElementId, SdField pFieldType, ExpandedReferencingStringTO pStringTO) {		
		return find(pElementId, "", pFieldType, pStringTO);
	}
		
	/**
	 * Markers are reset on every call but locUID is not, so ids keep increasing across calls on
	 * one instance; the inputs live in fields, so one instance handles one call at a time.
	 */
	protected EList<SRImplLocationTO> find(String pElementId,
											 String pArgumentId, 
											 SdField pFieldType, 
											 ExpandedReferencingStringTO pStringTO) {
		reinit();
		elementId = pElementId;
		argumentId = pArgumentId;
		fieldType = pFieldType; 
		stringTO = pStringTO;

		EList<SRImplLocationTO> foundLocations = new BasicEList<SRImplLocationTO>();
		for (TextFragmentTO fragmentTO: stringTO.getFragments()) {
			
			if (fragmentTO instanceof TextPlainTO) {
				findInTextPlainTO(fragmentTO.getDisplayText() , foundLocations);								
				continue;				
			}
			
			if (fragmentTO instanceof TextReferenceTO) {
				findInTextReferenceTO((TextReferenceTO)fragmentTO, foundLocations);				
			}
		}
		return foundLocations;
	}

	private void reinit() {
		lineIndex = 1;
		linePositionMarker = 0;
		displayTextPositionMarker = 0;
		originalTextPositionMarker = 0;
	}

	private void findInTextReferenceTO(TextReferenceTO referenceTO, EList<SRImplLocationTO> foundLocations) {
		String displayText = referenceTO.getDisplayText();
		String reference = referenceTO.getId();

		// Only an exact id match counts; the hit spans the reference's whole display text and its
		// offset is where the reference starts in the original text.
		if ((pattern instanceof String) && (reference.equals(pattern))) {
			SRImplLocationTO location;

			if (this.argumentId == null) {
				location = SearchReplaceMeta.FACTORY.createSRImplLocationTO();
			} else {
				location = SearchReplaceMeta.FACTORY.createSRImplLocationSdTO();
				((SRImplLocationSdTO)location).setArgumentId(argumentId);
				((SRImplLocationSdTO)location).setFieldType(fieldType);
			}
			
			SRTextIndexTO indexTO = SearchReplaceMeta.FACTORY.createSRTextIndexTO();
			indexTO.setLine(lineIndex);
			indexTO.setPosition(linePositionMarker);
			indexTO.setLength(displayText.length());
			indexTO.setOffset(originalTextPositionMarker);
			location.setIndex(indexTO);
			location.setElementId(elementId);
			location.setImplLocId(locUID++);
			ExpandedReferencingStringTO currentLine = AbstractLocationFinder.getCompleteLine(stringTO, displayTextPositionMarker);
			location.setText(currentLine);

			foundLocations.add(location);
		}
		// Markers advance for every reference, hit or not, so the positions of later hits stay
		// correct.
		linePositionMarker += displayText.length();
		displayTextPositionMarker += displayText.length();
		// the reference takes two more characters in the original text than its id
		originalTextPositionMarker += reference.length() + 2;
	}

	private void findInTextPlainTO(String displayText, EList<SRImplLocationTO> foundLocations) {
		// The -1 limit keeps empty lines, so a trailing newline still increments lineIndex and
		// resets the column for the next fragment.
		String[] textLines = displayText.split("\\n", -1);
		for (int i = 0; i < textLines.length; i++) {
			// Each piece after the first follows a newline. Example: "ab\ncd" read from the start
			// ends with lineIndex 2, column 2 and both offsets at 5.
			if (i > 0) {
				linePositionMarker = 0;
				lineIndex++;
			} 

			// With a String pattern, plain text is only measured, never searched.
			if (pattern instanceof Pattern) {
				collectMatches(textLines[i], foundLocations);
			}
			
			linePositionMarker += textLines[i].length();
			displayTextPositionMarker += textLines[i].length();
			originalTextPositionMarker += textLines[i].length();
			// + 1 for the removed "\n" in splitting
			if (i < textLines.length - 1)	{
				displayTextPositionMarker++;
				originalTextPositionMarker++;
			}
		}
	}

	/**
	 * Each regex match becomes a location; the column and both offsets add matcher.start() to the
	 * line's markers, and the length is that of the matched text, so an empty match gives length
	 * 0.
	 */
	private void collectMatches(String textLine, EList<SRImplLocationTO> foundLocations) {
		Matcher matcher = ((Pattern)pattern).matcher(textLine);
		while (matcher.find()) {
			SRImplLocationTO location;
			if (this.argumentId == null) {
				location = SearchReplaceMeta.FACTORY.createSRImplLocationTO();
			} else {
				location = SearchReplaceMeta.FACTORY.createSRImplLocationSdTO();
				((SRImplLocationSdTO)location).setArgumentId(argumentId);
				((SRImplLocationSdTO)location).setFieldType(fieldType);
			}
			SRTextIndexTO indexTO = SearchReplaceMeta.FACTORY.createSRTextIndexTO();
			indexTO.setLine(lineIndex);
			indexTO.setPosition(linePositionMarker+ matcher.start());
			indexTO.setLength(matcher.group().length());
			indexTO.setOffset(originalTextPositionMarker+matcher.start());
			location.setIndex(indexTO);
			location.setElementId(elementId);
			location.setImplLocId(locUID++);
			ExpandedReferencingStringTO currentLine = AbstractLocationFinder.getCompleteLine(stringTO, displayTextPositionMarker+matcher.start());
			location.setText(currentLine);

			foundLocations.add(location);
		}
	}
}
