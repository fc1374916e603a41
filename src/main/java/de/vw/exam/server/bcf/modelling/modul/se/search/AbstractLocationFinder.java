/*
 * Runs a search over model elements given by XML ids and collects, per element id, the hit
 * locations that a subclass finds in each element's implementation. find splits the ids into
 * chunks and drops those returned by the authorization model's isVisible. It then loads the
 * remaining elements of the configured kinds and routes each element's detail to findInPython for
 * operations implemented as a Python body, or to findInSequence with the element's sequence
 * diagram. A running hit count caps the total at the limit by trimming the last element's list.
 * getCompleteLine is a shared helper that cuts the text line holding a given display offset out of
 * a fragmented string.
 */
package de.vw.exam.server.bcf.modelling.modul.se.search;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.base.AbstractPOAccessor;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLocationFinder extends AbstractPOAccessor {

	/**
	 * Maximum number of locations find returns over all elements; a zero passed to the constructor
	 * becomes 1000.
	 */
	private final int limit;
	/**
	 * Starting value for location ids handed to subclasses; the constructor sets it to 0 and
	 * nothing in this class changes it.
	 */
	protected int locUID = 0;
	
	protected IModelAPI modelAPI;
	private final Collection<ElementKind> elementKinds;
	

	public AbstractLocationFinder(String sessionId, IModelAPI modelAPI, Collection<ElementKind> elementKinds, int limit) {
		super(sessionId);
		this.modelAPI = modelAPI;

		this.elementKinds = elementKinds;
		this.limit = limit==0?1000:limit;
		this.locUID = 0;
	}

	public HashMap<String, List<SRImplLocationTO>> find(List<String> xmlIds) {
		List<Long> elementIds = IdUtil.xmlAsPOList0(xmlIds);

		HashMap<String, List<SRImplLocationTO>> resultMap = new HashMap<String, List<SRImplLocationTO>>();
		int hitCount = 0;
		
		// Ids are handled in chunks of 1000, so each visibility check and element lookup gets a
		// bounded list.
		List<List<Long>> partitions = QueryUtil.partition(elementIds, 1000);
		for (List<Long> partition : partitions) {
			
			// The returned set holds the ids to leave out; the partition is copied before removal,
			// so the list from QueryUtil keeps all its ids.
			Set<Long> unvisible = AuthModelHolder.getAuthModel().isVisible(partition);
			List<Long> poIds = partition;
			if (!unvisible.isEmpty()) {
				poIds = new ArrayList<Long>(partition);
				poIds.removeAll(unvisible);
			}
			
			Map<Long, IElement> foundElements = modelAPI.findElementsById(poIds, elementKinds, true);
			for (Map.Entry<Long, IElement> entry : foundElements.entrySet()) {
				String elementId = IdUtil.asXML(entry.getKey());
				List<SRImplLocationTO> locations = getLocation(elementId, entry.getValue().getDetail());
				// hitCount is still the total before this element, so addLocationsToMap can keep
				// only the part that fits; the full list size is added afterwards and then reaches
				// the limit, ending the search.
				addLocationsToMap(resultMap, hitCount, elementId, locations);
				hitCount += locations.size();
				// Returning here skips clearCurrentEntityManager for the current partition.
				if (hitCount >= limit) {
					return resultMap;
				}
			}
			
			// release the entities loaded for this partition
			modelAPI.clearCurrentEntityManager(sessionId);
		}

		return resultMap;
	}
	
	/**
	 * An operation whose implementedAs is PYTHON_BODY is searched in its Python body; every other
	 * detail, including operations implemented another way, is searched in its sequence diagram.
	 */
	private List<SRImplLocationTO> getLocation (String elementId, XmElementDetailPO po) {
		FullNameModelAPIFetcher fnFetcher = new FullNameModelAPIFetcher(modelAPI, elementId);
		if (po instanceof XmOperationPO) {
			XmOperationPO operationPO = (XmOperationPO) po;
			if (XmImplementedAsKind.PYTHON_BODY == operationPO.getImplementedAs()) {
				return findInPython(elementId, SOGetterSetter.getPythonBody(fnFetcher, (XmOperationPO) po));
			}
		}
		SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter.getSequenceDiagramSO(fnFetcher, po);
		return findInSequence(elementId, sequenceDiagramSO);
	}

	/**
	 * Stores the list unchanged when it fits under the limit and a trimmed copy otherwise; an
	 * empty list leaves no entry. Example: limit 1000, hitCount 998 and 5 locations give
	 * hitsTillLimitReached 2, so only the first 2 are stored; with no room left nothing is stored.
	 */
	private void addLocationsToMap(HashMap<String, List<SRImplLocationTO>> resultMap, int hitCount, String elementId, List<SRImplLocationTO> locations) {
		if (locations.isEmpty()) {
			return;
		}
			
		int hitsTillLimitReached = limit - hitCount;
		if (locations.size() > hitsTillLimitReached) {
			if (hitsTillLimitReached > 0) {
				// Add only till limit
				List<SRImplLocationTO> limitedLocations = new ArrayList<SRImplLocationTO>(hitsTillLimitReached);
				limitedLocations.addAll(locations.subList(0, hitsTillLimitReached));
				resultMap.put(elementId, limitedLocations);
				return;
			} else {
				return;
			}
		}

		resultMap.put(elementId, locations);
	}

	protected abstract List<SRImplLocationTO> findInPython(String elementId, String pythonBody);

	protected abstract List<SRImplLocationTO> findInSequence(String elementId, SDSequenceDiagramSO sequenceDiagramSO);
	

	/**
	 * Returns the fragments of the line in which the display-text offset falls, copying reference
	 * fragments and rebuilding plain ones line by line. readLength counts the display characters
	 * read, newlines included, and each newline inside a plain fragment clears the result.
	 * Example: one plain fragment "ab\ncd" with offset 1 gives "ab", since 1 <= 2 and a newline
	 * follows; offset 4 gives "cd", the last line, returned after the loop.
	 */
	protected static ExpandedReferencingStringTO getCompleteLine(ExpandedReferencingStringTO sourceString, int offset) {
		ExpandedReferencingStringTO resultTO = TypesMeta.FACTORY.createExpandedReferencingStringTO();

		int readLength = 0;
		for (TextFragmentTO fragmentTO : sourceString.getFragments()) {
			String displayText = fragmentTO.getDisplayText();
			
			if (fragmentTO instanceof TextPlainTO) {
				// The -1 limit keeps trailing empty lines, so a fragment ending in a newline still
				// clears the result before the following fragments are added.
				String[] lines = displayText.split("\\n", -1);
				for (int i = 0; i < lines.length; i++) {
					readLength = readLength + lines[i].length();
					if (i > 0) {
						readLength++;
						resultTO.getFragments().clear();
					}
					TextPlainTO plainTO = TypesMeta.FACTORY.createTextPlainTO();
					plainTO.setDisplayText(lines[i]);
					resultTO.getFragments().add(plainTO);

					// Stops only when a newline follows this piece; on the last piece the line may
					// go on into the next fragment, so reading continues.
					if ((offset <= readLength) && (i<lines.length-1)) {
						return resultTO;
					}
				}
			} else {
				// Other fragments are not split on newlines; their display text is counted and a
				// copy is appended to the current line.
				readLength += displayText.length();
				resultTO.getFragments().add(NameUtil.copy(fragmentTO));

			}
		}

		return resultTO;
	}

}
