package de.vw.exam.server.bcf.modelling.modul.refactoring;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes lifelines that no operation call targets from every sequence diagram found below the
 * given models or packages. Changed diagrams are only queued in the SaveContext; nothing is
 * written here.
 */
public class RefactoringRemoveLifelinesAssembler extends ElementTOAssembler {

	private static final Set<ElementKind> AFFECTED_KINDS = ElementKindUtil.ELEMENT_CONTAINING_ANY_SEQUENCEDIAGRAM;

	/**
	 * Constructor.
	 *
	 * @param sessionId -
	 * @param hasModelAPI -
	 */
	public RefactoringRemoveLifelinesAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * Find every {@link SequenceDiagram} below the container elements, parse them and remove every lifeline, which is not referenced by operation-calls.
	 *
	 * @param elementIds - a list of {@link Package} or {@link Model}
	 * @param saveContext -
	 */
	public void removeUnusedLifelines(final List<String> elementIds, final SaveContext saveContext) {

		final Map<Long, IElement> elements = modelAPI.getElementsById(IdUtil.xmlAsPOList0(elementIds), AFFECTED_KINDS, true);
		// a modifiable copy, because the collection is refilled with the package children
		removeUnusedLifelinesRecursive(new ArrayList<>(elements.values()), saveContext);
	}

	/**
	 * Initial: call with model and/or package elements.<br>
	 * recursive: collect elements in the packages, until no package is found.
	 *
	 * @param elements - a list of {@link Package} or {@link Model}
	 * @param saveContext -
	 */
	private void removeUnusedLifelinesRecursive(final Collection<IElement> elements, final SaveContext saveContext) {

		final List<Long> nextPackageIds = new ArrayList<>();

		// Walks the package tree one level per pass, reusing the same collection. It ends on the
		// first pass that finds no package. Kinds that are neither packages nor hold a serialized
		// diagram are neither searched nor changed.
		while (true) {
			nextPackageIds.clear();
			for (final IElement element : elements) {
				final ElementKind kind = element.getElementKind();
				final Long id = IdUtilElement.asPO(element);

				if (ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM.contains(kind)) {
					removeUnusedLifelines(element, saveContext);
				} else {
					if (ElementKind.PACKAGE == kind) {
						nextPackageIds.add(id);
					}
				}
			}
			if (nextPackageIds.isEmpty()) {
				return;
			}

			// find every child inside the packages and continue the loop
			final Map<Long, IElement> children = modelAPI.findElementsByParentId(nextPackageIds, AFFECTED_KINDS, true);
			// Clearing before refilling keeps elements of the previous level from being handled
			// twice. This needs a modifiable collection, which is why the caller passes a copy.
			elements.clear();
			elements.addAll(children.values());
		}
	}

	/**
	 * Remove all lifelines, which are not used inside of operation calls.
	 *
	 * @param po - a {@link SequenceDiagram}
	 * @param saveContext -
	 */
	private void removeUnusedLifelines(final IElement po, final SaveContext saveContext) {

		final XmElementDetailPO detailPO = po.getDetail();
		final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
		final SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter.getSequenceDiagramSO(fullName, detailPO);

		// collect the lifelines, which are not used.
		final List<SDLifelineSO> lifelines = sequenceDiagramSO.getLifelines();

		// Lifelines sharing a local id become one entry here, so one call targeting that id keeps
		// all of them.
		final Set<String> localLifelineIds = new HashSet<>();
		for (final SDLifelineSO lifeline : lifelines) {
			localLifelineIds.add(lifeline.getLocalId());
		}

		// removes every id of used lifelines inside of operation-calls, the unused ones remain in localLifelineIds
		deleteLocalIdOfLifeline(sequenceDiagramSO.getRootStep(), localLifelineIds);

		boolean modified = false;
		// remove every lifeline with an id in localLifelineIds
		final Iterator<SDLifelineSO> it = lifelines.iterator();
		while (it.hasNext()) {
			final SDLifelineSO lifeline = it.next();
			if (localLifelineIds.contains(lifeline.getLocalId())) {
				it.remove();
				modified = true;
			}
		}

		// Diagrams that lost no lifeline are not queued for saving.
		if (!modified) {
			return;
		}

		// Passes the lock version of the detail the lifelines were read from.
		final ModifySOData<SDSequenceDiagramSO> modifySOData = new ModifySOData<>(IdUtilElement.asPO(po), sequenceDiagramSO, detailPO.getLockv2());
		saveContext.addModifySOData(modifySOData);
	}

	/**
	 * every operation-call in the step and step-children will be looked up and its targetlifeline removed.<br>
	 * Afterwards the lifelineLocalIds set contains all dangling lifelines.
	 *
	 * @param step - can be any step
	 * @param lifelineLocalIds - the set is updated by removing every used lifeline.
	 */
	private void deleteLocalIdOfLifeline(final SDStepSO step, final Set<String> lifelineLocalIds) {
		// A missing root step keeps every id in the set, so all lifelines of that diagram are
		// removed.
		if (step == null) {
			return;
		}

		// Only the target lifeline of an operation call counts as used. Other step kinds do not
		// keep a lifeline, and an operation call is not searched for nested steps. Example:
		// lifelines A, B and C with one call targeting B leaves A and C to be removed.
		if (step instanceof SDOperationCallSO) {
			final SDOperationCallSO operationCall = (SDOperationCallSO) step;
			lifelineLocalIds.remove(operationCall.getTargetLifeline().getLocalId());
		} else {
			if (step instanceof SDContainerStepSO) {
				final SDContainerStepSO containerStep = (SDContainerStepSO) step;
				for (final SDStepSO childStep : containerStep.getContainedSteps()) {
					deleteLocalIdOfLifeline(childStep, lifelineLocalIds);
				}
			}
		}
	}

}
