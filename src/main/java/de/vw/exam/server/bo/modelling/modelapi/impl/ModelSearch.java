/*
 * Answers three kinds of search criteria. First it collects the caller's visible, non-deleted
 * versions of the requested kinds, optionally narrowed to the start packages and everything they
 * contain, and then it filters them in memory. Attribute search checks name, writer and date range
 * on the version, and reads the documentation SO only when a text pattern is given. String and
 * reference search wrap each candidate with its detail and scan its texts: the name plus every
 * public String getter whose name ends in "Serialized", found by reflection and cached per class.
 * Each hit carries the element id in XML form and the name.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.se.BaseSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.ExamSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.ReferenceSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResultDetail;
import de.vw.exam.server.bo.modelling.modelapi.api.se.StringSearchCriteria;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.common.util.WildcardUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runs the searches of the model API over the elements visible in the caller's configuration.
 */
class ModelSearch {

	/**
	 * Supplies visible versions, containment walks and element wrapping.
	 */
	private final ModelElement me;
	/**
	 * Used for relation reads and for the documentation lookups of attribute search.
	 */
	private final IModelAPI modelAPI;

	ModelSearch(ModelElement me, IModelAPI modelAPI) {
		this.me = me;
		this.modelAPI = modelAPI;
	}

	/**
	 * Dispatch goes by runtime type, in this order. Any other type throws, and null criteria fails
	 * with a NullPointerException when the message is built.
	 */
	List<SearchResult> find(BaseSearchCriteria criteria) {
		if (criteria instanceof ExamSearchCriteria) {
			return findByAttributes((ExamSearchCriteria) criteria);
		} else if (criteria instanceof StringSearchCriteria) {
			return findByString((StringSearchCriteria) criteria);
		} else if (criteria instanceof ReferenceSearchCriteria) {
			return findByReference((ReferenceSearchCriteria) criteria);
		}
		throw new IllegalArgumentException("Unknown search criteria " + criteria.getClass().getName()); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the visible versions of the searched kinds inside the start packages
	 */
	private List<XmElementVersionPO> candidates(BaseSearchCriteria criteria) {
		// An empty type set means all kinds. The whole visible model of those kinds is read before
		// the scope is applied.
		Collection<ElementKind> kinds = criteria.getTypes().isEmpty() ? null : criteria.getTypes();
		List<XmElementVersionPO> all = me.findPickedVersions("", new HashMap<String, Object>(), kinds, false); //$NON-NLS-1$
		if (criteria.getStartPackages().isEmpty()) {
			return all;
		}
		Set<Long> scope = new HashSet<>();
		List<Long> starts = new ArrayList<>();
		for (String start : criteria.getStartPackages()) {
			// Start packages arrive as XML ids, and those IdUtil treats as null are skipped. If
			// every start id is skipped, the scope stays empty and no candidate passes, instead of
			// all candidates passing.
			Long id = IdUtil.asPO(start);
			if (!IdUtil.isNull(id)) {
				starts.add(id);
				scope.add(id);
			}
		}
		for (IdObjBranchVersion contained : me.findContained(starts)) {
			scope.add(Long.valueOf(contained.getElementId()));
		}
		List<XmElementVersionPO> result = new ArrayList<>();
		for (XmElementVersionPO v : all) {
			if (scope.contains(Long.valueOf(v.getId().getElementId()))) {
				result.add(v);
			}
		}
		return result;
	}

	private static SearchResult hit(XmElementVersionPO v) {
		// The hit reports the element id converted back to its XML form, together with the
		// version's name.
		return new SearchResultDetail(IdUtil.asXML(Long.valueOf(v.getId().getElementId())), v.getName());
	}

	/**
	 * @return a pattern for a user pattern with the wildcards * and ?; <code>null</code> for none
	 */
	private static Pattern wildcardPattern(String pattern, boolean caseSensitive) {
		if (pattern == null || pattern.isEmpty()) {
			return null;
		}
		// DOTALL lets the wildcards span line breaks. Without case sensitivity, matching uses
		// Unicode case folding.
		return Pattern.compile(WildcardUtil.quoteExceptEXAMWildcards(pattern),
				(caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) | Pattern.DOTALL);
	}

	private static boolean matches(Pattern pattern, String text) {
		// A missing pattern accepts any text, including null, while a pattern that is set rejects
		// null text. matches needs the whole text to match; contains accepts a match anywhere in
		// it.
		return pattern == null || (text != null && pattern.matcher(text).matches());
	}

	private static boolean contains(Pattern pattern, String text) {
		return pattern == null || (text != null && pattern.matcher(text).find());
	}

	// ---------------------------------------------------------------------------------------------

	private List<SearchResult> findByAttributes(ExamSearchCriteria sc) {
		Pattern name = wildcardPattern(sc.getNamePattern(), sc.isCaseSensitive());
		Pattern user = wildcardPattern(sc.getUserPattern(), sc.isCaseSensitive());
		Pattern beschreibung = textPattern(sc.getBeschreibungPattern(), sc.isCaseSensitive());
		Pattern description = textPattern(sc.getDescriptionPattern(), sc.isCaseSensitive());
		Pattern history = textPattern(sc.getHistoryPattern(), sc.isCaseSensitive());
		// A missing date leaves that end of the range open. Both bounds are inclusive, so a last
		// write exactly at the start time passes.
		long start = sc.getStartDate() == null ? Long.MIN_VALUE : sc.getStartDate().getTime();
		long end = sc.getEndDate() == null ? Long.MAX_VALUE : sc.getEndDate().getTime();
		// The documentation SO is fetched only when a text pattern needs it, and only for
		// candidates that already passed the attribute checks.
		boolean needsDoc = beschreibung != null || description != null || history != null;

		List<SearchResult> result = new ArrayList<>();
		for (XmElementVersionPO v : candidates(sc)) {
			if (!matches(name, v.getName()) || !matches(user, v.getLastWriteBy()) || v.getLastWriteDate() < start
					|| v.getLastWriteDate() > end) {
				continue;
			}
			if (needsDoc) {
				DocSO doc = SOGetterSetter.getDocSO(new FullNameModelAPIFetcher(modelAPI, v), v);
				// When a text pattern is set, an element without documentation never matches.
				if (doc == null || !contains(beschreibung, doc.getBeschreibung())
						|| !contains(description, doc.getDescription()) || !contains(history, doc.getHistory())) {
					continue;
				}
			}
			result.add(hit(v));
		}
		return result;
	}

	/**
	 * Text patterns match anywhere in the text.
	 */
	private static Pattern textPattern(String pattern, boolean caseSensitive) {
		if (pattern == null || pattern.isEmpty()) {
			return null;
		}
		String p = pattern;
		// Example: "foo" becomes "*foo*". A pattern that already starts or ends with * is left
		// unchanged at that end.
		if (!p.startsWith("*")) { //$NON-NLS-1$
			p = "*" + p; //$NON-NLS-1$
		}
		if (!p.endsWith("*")) { //$NON-NLS-1$
			p = p + "*"; //$NON-NLS-1$
		}
		return wildcardPattern(p, caseSensitive);
	}

	// ---------------------------------------------------------------------------------------------

	private List<SearchResult> findByString(StringSearchCriteria sc) {
		String searched = sc.getSearchPattern();
		List<SearchResult> result = new ArrayList<>();
		// An empty or missing search string yields no hits. In attribute search, by contrast, a
		// missing pattern matches everything.
		if (searched == null || searched.isEmpty()) {
			return result;
		}
		// This is a plain substring search with no wildcards. Without case sensitivity, both sides
		// are lower-cased with Locale.ROOT.
		String needle = sc.isCaseSensitive() ? searched : searched.toLowerCase(Locale.ROOT);
		for (XmElementVersionPO v : candidates(sc)) {
			// The detail is loaded so that its texts are searched and the implemented-as filter
			// can be checked.
			IElement element = me.toElement(v.getElement(), v, true);
			if (!implementedAsAccepted(element, sc.getImplementedAsKinds())) {
				continue;
			}
			for (String text : texts(element)) {
				String hay = sc.isCaseSensitive() ? text : text.toLowerCase(Locale.ROOT);
				if (hay.contains(needle)) {
					result.add(hit(v));
					// The break makes sure an element is listed once, even when several of its
					// texts match.
					break;
				}
			}
		}
		return result;
	}

	private List<SearchResult> findByReference(ReferenceSearchCriteria sc) {
		Long referredId = IdUtil.asPO(sc.getElementId());
		List<SearchResult> result = new ArrayList<>();
		if (IdUtil.isNull(referredId)) {
			return result;
		}
		String referredXmlId = IdUtil.asXML(referredId);
		Set<Long> relatedFrom = new HashSet<>();
		// Passes the referred id as the second argument with no kind filter and collects the
		// source element ids of the returned relations. These are then only counted when they are
		// also candidates.
		for (XmElementRelationPO relation : modelAPI.findRelation(null, java.util.Collections.singletonList(referredId),
				(Collection<de.vw.exam.shared.ws1.basetypes.RelationKind>) null)) {
			relatedFrom.add(Long.valueOf(relation.getId().getFromElementId()));
		}
		for (XmElementVersionPO v : candidates(sc)) {
			Long id = Long.valueOf(v.getId().getElementId());
			// The referred element is never a hit itself, even when its own texts contain its id.
			if (id.equals(referredId)) {
				continue;
			}
			IElement element = me.toElement(v.getElement(), v, true);
			if (!implementedAsAccepted(element, sc.getImplementedAsKinds())) {
				continue;
			}
			if (relatedFrom.contains(id) || textsReferTo(element, referredXmlId)) {
				result.add(hit(v));
			}
		}
		return result;
	}

	/**
	 * A hit must be bounded by non-alphanumeric characters or by the text edges. For an id "K7",
	 * the texts "(K7)" and "K7;" match, while "K70" and "xK7" do not.
	 */
	private boolean textsReferTo(IElement element, String xmlId) {
		for (String text : texts(element)) {
			int from = 0;
			int at;
			while ((at = text.indexOf(xmlId, from)) >= 0) {
				int after = at + xmlId.length();
				// the id must stand alone, not be part of a longer id
				if ((at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1)))
						&& (after >= text.length() || !Character.isLetterOrDigit(text.charAt(after)))) {
					return true;
				}
				// The search moves on by one character, so an occurrence that overlaps a rejected
				// one is still found.
				from = at + 1;
			}
		}
		return false;
	}

	private static boolean implementedAsAccepted(IElement element, Set<ImplementationType> kinds) {
		// The implemented-as filter applies only to operation details. Other elements, or an empty
		// filter, always pass; kinds must not be null.
		if (kinds.isEmpty() || !(element.getDetail() instanceof XmOperationPO)) {
			return true;
		}
		XmImplementedAsKind implementedAs = ((XmOperationPO) element.getDetail()).getImplementedAs();
		for (ImplementationType type : kinds) {
			// An operation passes when any requested implementation type maps to its stored kind.
			if (ImplementedAsKindMapper.map2ImplementedAsKind(type) == implementedAs) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------

	private static final Map<Class<?>, List<Method>> TEXT_GETTERS = new LinkedHashMap<>();

	/**
	 * @return the name and the stored texts (serialized SOs, descriptions) of the element
	 */
	private static List<String> texts(IElement element) {
		// The texts are the name first, then the version's serialized texts, then the detail's.
		// Getter values that are null are left out.
		List<String> result = new ArrayList<>();
		if (element.getName() != null) {
			result.add(element.getName());
		}
		addTexts(element.getVersion(), result);
		XmElementDetailPO detail = element.getDetail();
		if (detail != null) {
			addTexts(detail, result);
		}
		return result;
	}

	private static void addTexts(IElementVersionPO po, List<String> result) {
		// Getters are looked up for the concrete class, so a detail subclass contributes its own
		// serialized texts.
		for (Method getter : textGetters(po.getClass())) {
			try {
				Object value = getter.invoke(po);
				if (value instanceof String) {
					result.add((String) value);
				}
			} catch (ReflectiveOperationException e) {
				// A reflection failure becomes an unchecked exception, which aborts the whole
				// search.
				throw new IllegalStateException("Cannot read " + getter, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the public getters of the serialized texts (names ending with "Serialized") of a PO
	 *         class
	 */
	private static List<Method> textGetters(Class<?> poClass) {
		// TEXT_GETTERS is static and shared by all searches on all threads, so the lock covers
		// both the lookup and the reflective scan. Each class is scanned once and its entry is
		// never removed. getMethods returns only public methods, including inherited ones.
		synchronized (TEXT_GETTERS) {
			List<Method> getters = TEXT_GETTERS.get(poClass);
			if (getters == null) {
				getters = new ArrayList<>();
				for (Method m : poClass.getMethods()) {
					if (m.getParameterCount() == 0 && m.getReturnType() == String.class
							&& m.getName().startsWith("get") && m.getName().endsWith("Serialized") //$NON-NLS-1$ //$NON-NLS-2$
							&& !Modifier.isStatic(m.getModifiers())) {
						getters.add(m);
					}
				}
				TEXT_GETTERS.put(poClass, getters);
			}
			return getters;
		}
	}
}
