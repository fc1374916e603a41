/*
 * Exercises InheritanceUtil over an IModelAPI proxy that answers relations and members from lists
 * built in the test, VersionConfigUtil.getEffectiveDefaultEncoding over an IVersionConfigAPI proxy
 * backed by maps of configurations and base ids, and TextAssembler through a subclass that records
 * the fragments it receives. Both proxies answer every method from these collections, so each
 * result can be traced by hand from the data set up in the test.
 */
package de.vw.exam.server.shared.modelapi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.vc.VcFactory;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.basetypes.Encoding;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Inherited members of classes (activity and sequence diagram editors, relation trees), the
 * inherited Python file encoding of model configurations, and the parts of texts with links.
 */
class ModelApiUtilRulesTest {

	@Test
	void membersAreHiddenByTheNearestOverride() {
		// Leaf 3 derives from Mid 2 and Other 6, both from Base 1; 7 and 8 derive from each other
		List<XmElementRelationPO> relations = new ArrayList<>();
		// Each pair is derived class, then base; 7 and 8 form a cycle to show the traversals stop.
		for (long[] r : new long[][] { { 3, 2 }, { 3, 6 }, { 2, 1 }, { 6, 1 }, { 7, 8 }, { 8, 7 } }) {
			relations.add(new XmElementRelationPO(new IdRelation(r[0], 1, 1, r[1], RelationKind.IMPLEMENTATION_INHERITANCE)));
		}
		Map<Long, IElement> members = new LinkedHashMap<>();
		// Each member has an id, its owning class and a name: base 1 has run, stop and base, 2
		// overrides run, 6 overrides stop, 3 adds own.
		member(members, 10, 1, "run");
		member(members, 11, 1, "stop");
		member(members, 12, 1, "base");
		member(members, 20, 2, "run");
		member(members, 60, 6, "stop");
		member(members, 30, 3, "own");
		InheritanceUtil util = new InheritanceUtil(modelAPI(relations, members));

		Map<Long, List<String>> visible = new LinkedHashMap<>();
		// From class 3 upward: 3 shows own, 2 its run, 6 its stop, and 1 only base, because run
		// and stop are hidden by nearer overrides; classes come nearest first.
		util.calculateVisibleOperationOrAttributesAtBases(3L).forEach((c, m) -> visible.put(c, names(m)));
		assertEquals("{3=[own], 2=[run], 6=[stop], 1=[base]}", visible.toString());

		Map<Long, String> shown = new LinkedHashMap<>();
		// Which run applies in each class: 1 and 6 use run10, 2 its own run20, and 3 inherits
		// run20 through 2, since the override in 2 hides 1's run even though 6 passes it down
		// unchanged.
		util.calculateVisibleOperationOrAttributesAtBases("run", 1L, true).forEach((c, v) -> shown.put(c,
				v.isEmpty() ? "-" : v.get(0).getName() + v.get(0).getId().getElementId()));
		assertEquals("{1=run10, 2=run20, 6=run10, 3=run20}", shown.toString());

		Set<Long> ids = new LinkedHashSet<>(List.of(7L));
		// The 7–8 cycle ends after both are collected; the set passed in is also filled in place.
		assertEquals(2, util.collectBases(ids, InheritanceUtil.CLASS_INHERITANCE).size());
		assertEquals(Set.of(7L, 8L), ids);
		ids = new LinkedHashSet<>(List.of(1L));
		// 3 is reached through both 2 and 6 but counted once, giving 1, 2, 6, 3.
		assertEquals(4, util.collectDerived(ids, InheritanceUtil.CLASS_INHERITANCE).size());
		assertEquals(List.of(1L, 2L, 6L, 3L), List.copyOf(ids));
	}

	@Test
	void encodingIsInheritedFromTheNearestBase() {
		// Config 1 is abstract with base 3 (CP1252); 2 has no entry but base 4 (ISO_8859_1); 5 has
		// bases 2 and 3; 6 and 7 are bases of each other with no entries.
		Map<Long, XmVersionConfigPO> configs = new HashMap<>();
		Map<Long, List<Long>> bases = new HashMap<>();
		config(configs, 1L, null);
		bases.put(1L, List.of(3L));
		config(configs, 3L, Encoding.CP1252);
		bases.put(2L, List.of(4L));
		config(configs, 4L, Encoding.ISO_8859_1);
		bases.put(5L, List.of(2L, 3L));
		bases.put(6L, List.of(7L));
		bases.put(7L, List.of(6L));
		// getVersionConfig returns the entry for its second argument; every other call returns the
		// base ids of that argument, or none.
		IVersionConfigAPI api = (IVersionConfigAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IVersionConfigAPI.class }, (p, m, a) -> m.getName().equals("getVersionConfig")
						? configs.get(a[1]) : bases.getOrDefault(a[1], List.of()));
		// The lookups run with a session set in CallerContext; the saved state is restored in
		// finally.
		CallerContext.State saved = CallerContext.save();
		CallerContext.setCurrentSessionIdWithModel("s@EXAM");
		try {
			// Config 3 sets its own encoding, so it is not inherited.
			assertEncoding(Encoding.CP1252, false, api, 3L);
			// properties that set no encoding (an abstract base) inherit it
			assertEncoding(Encoding.CP1252, true, api, 1L);
			// Config 2 has no entry at all and still inherits from its base 4.
			assertEncoding(Encoding.ISO_8859_1, true, api, 2L);
			// Direct bases 2 and 3 are tried before 4: 3 sets CP1252 one step up, ahead of
			// ISO_8859_1 two steps up through 2.
			assertEncoding(Encoding.CP1252, true, api, 5L);
			// No configuration in the cycle sets an encoding, so the lookup stops and UTF_8 is
			// used, counted as inherited.
			assertEncoding(Encoding.UTF_8, true, api, 6L);
			assertEncoding(Encoding.UTF_8, true, api, null);
		} finally {
			CallerContext.restore(saved);
		}
	}

	@Test
	void textPartsAreHandedOverInOrder() {
		List<String> parts = new ArrayList<>();
		TextAssembler assembler = new TextAssembler(null, "s@EXAM") {
			@Override
			public void addTextFragment(final String fragment, final boolean isReference) {
				// References are wrapped in angle brackets so the expected list shows which
				// fragments were references.
				parts.add(isReference ? "<" + fragment + ">" : fragment);
			}
		};
		// "@I1@" gives reference I1, ".run(" plain text, "@I2@" reference I2, ", 'a@@b')" text
		// with "@@" reduced to "@", and the trailing "@I3@" reference I3.
		assembler.addTextFragments("@I1@.run(@I2@, 'a@@b')@I3@");
		// A null text adds no fragment.
		assembler.addTextFragments(null);
		assertEquals(List.of("<I1>", ".run(", "<I2>", ", 'a@b')", "<I3>"), parts);
	}

	private static void assertEncoding(final Encoding encoding, final boolean inherited, final IVersionConfigAPI api,
			final Long configId) {
		VersionConfigUtil.EncodingInfo info = VersionConfigUtil.getEffectiveDefaultEncoding(api, configId);
		// The config id in the message names the case that failed.
		assertEquals(encoding, info.getEncoding(), "config " + configId);
		assertEquals(inherited, info.isInherited(), "config " + configId);
	}

	private static void config(final Map<Long, XmVersionConfigPO> configs, final Long id, final Encoding encoding) {
		XmVersionConfigPO config = new XmVersionConfigPO();
		config.setId(id);
		VersionConfigPropertiesSO so = VcFactory.eINSTANCE.createVersionConfigPropertiesSO();
		// A configuration is abstract exactly when it sets no encoding, so config 1 below is
		// abstract.
		so.setAbstract(encoding == null);
		if (encoding != null) {
			so.setPythonFileEncoding(encoding);
		}
		SOGetterSetter.setVersionConfigPropertiesSO(config, so);
		configs.put(id, config);
	}

	private static List<String> names(final List<IElement> members) {
		List<String> result = new ArrayList<>();
		members.forEach(m -> result.add(m.getName()));
		return result;
	}

	private static void member(final Map<Long, IElement> members, final long id, final long parentId, final String name) {
		XmElementVersionPO version = new XmElementVersionPO();
		version.setId(new IdObjBranchVersion(id, 1, 1));
		version.setName(name);
		version.setParentId(parentId);
		// The element answers getName and getParentId itself and returns the version object for
		// every other method.
		members.put(id, (IElement) Proxy.newProxyInstance(ModelApiUtilRulesTest.class.getClassLoader(),
				new Class<?>[] { IElement.class }, (p, m, a) -> m.getName().equals("getName") ? name
						: m.getName().equals("getParentId") ? Long.valueOf(parentId) : version));
	}

	@SuppressWarnings("unchecked")
	private static IModelAPI modelAPI(final List<XmElementRelationPO> relations, final Map<Long, IElement> members) {
		// findRelation keeps relations whose kind is in the third argument and whose from and to
		// ids are in the first and second, a null list meaning any; every other call returns
		// members whose parent is in the first argument, for findElementsByParentIdAndName also
		// requiring the name in the second. LinkedHashMap keeps the members' insertion order.
		return (IModelAPI) Proxy.newProxyInstance(ModelApiUtilRulesTest.class.getClassLoader(),
				new Class<?>[] { IModelAPI.class }, (p, m, a) -> {
					if (m.getName().equals("findRelation")) {
						List<XmElementRelationPO> result = new ArrayList<>();
						for (XmElementRelationPO r : relations) {
							if (((Collection<RelationKind>) a[2]).contains(r.getId().getRelationType())
									&& (a[0] == null || ((Collection<Long>) a[0]).contains(r.getId().getFromElementId()))
									&& (a[1] == null || ((Collection<Long>) a[1]).contains(r.getId().getToElementId()))) {
								result.add(r);
							}
						}
						return result;
					}
					Map<Long, IElement> result = new LinkedHashMap<>();
					members.forEach((id, e) -> {
						if (((Collection<Long>) a[0]).contains(e.getParentId())
								&& (!m.getName().equals("findElementsByParentIdAndName") || e.getName().equals(a[1]))) {
							result.put(id, e);
						}
					});
					return result;
				});
	}
}
