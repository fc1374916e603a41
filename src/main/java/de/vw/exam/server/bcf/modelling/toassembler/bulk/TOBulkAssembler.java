package de.vw.exam.server.bcf.modelling.toassembler.bulk;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * Basisklasse der BulkAssembler: sammelt TOs anhand ihrer ID und füllt sie gemeinsam in
 * {@link #assembleAll()}. Zusammengehörige Assembler teilen sich eine Map von Geschwistern.
 */
public abstract class TOBulkAssembler<T extends ModelElementTO> extends ElementTOAssembler {

	protected Map<String, T> toID2TO = null;
	/**
	 * Shared by every assembler in one group and keyed by the class passed to the constructor.
	 */
	protected final Map<Class<?>, TOBulkAssembler<?>> siblings;
	protected final Set<ElementKind> elementKinds;
	protected final boolean detailRequired;

	protected TOBulkAssembler(final String sessionId, final HasModelAPI hasModelAPI,
			final Set<ElementKind> elementKinds, final boolean detailRequired, final Class<?> clazz,
			final TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI);
		this.elementKinds = elementKinds;
		this.detailRequired = detailRequired;
		// Without a master this assembler starts a new group.
		siblings = (master != null ? master.siblings
				: new HashMap<Class<?>, TOBulkAssembler<?>>());
		// A second assembler registered with the same class replaces the first one in the group.
		siblings.put(clazz, this);
	}

	@SuppressWarnings("unchecked")
	public <O extends TOBulkAssembler<?>> O getSibling(final Class<O> clazz) {
		// Returns null when no sibling is registered; the class passed in must match the
		// registered assembler's type.
		return (O) (siblings.get(clazz));
	}

	public T getTO(final String toId) {
		return getTOId2TO().get(toId);
	}

	/**
	 * Liefert das TO mit der übergebenen ID. Wenn diese ID zuvor noch nicht angefordert worden war,
	 * so wird ein neues TO erzeugt und in der Map gespeichert. Ist die ID ein Null-Wert, wird eine
	 * {@link NonExistentElementException} geworfen.
	 * 
	 * @param id
	 *            ID des angeforderten TO
	 * @param eClass
	 *            EClass, mit der ein neues TO erzeugt wird
	 * @return T ein TO
	 */
	public T getOrCreateTO(final String id, final EClass eClass) {
		if (IdUtil.isNull(id)) {
			throw new NonExistentElementException(IdUtil.asPO(id));
		}
		T result = getTO(id);
		// createTO must be overridden, because the base version returns null and setId would then
		// fail.
		if (result == null) {
			result = createTO(eClass);
			result.setId(id);
			addTO(result);
		}
		return result;
	}

	public T createTO(final EClass eClass) {
		// Subclasses return a fresh TO of the right type.
		return null;
	}

	/**
	 * Speichert das TO unter seiner ID.
	 * 
	 * @param to
	 *            das TO, bei dem nur die ID gesetzt ist
	 */
	public void addTO(final T to) {
		assert to.getId() != null && !to.getId().isEmpty(): "Die ID des TO ist nicht gesetzt!";
		// TOs are filled only in assembleAll, so a TO that is added must still be unfilled.
		assert to.getName() == null : "Nur ID des TO darf gesetzt sein!";
		// A TO with the same id replaces the earlier one.
		getTOId2TO().put(to.getId(), to);
	}

	/**
	 * Lädt die benötigten POs und füllt damit alle gesammelten TOs.
	 * 
	 * @return alle gefüllten TOs
	 */
	public Collection<T> assembleAll() {
		// loadAll runs first so that any TOs it adds are filled too, and so that element data is
		// requested in one set before the lookups for each TO.
		loadAll();
		for (final T t : getTOId2TO().values()) {
			final IElement element = findPO(t.getId());
			final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, element);
			fillTO(t, fullName, element);
		}
		// A live view of the map, which later additions also show up in.
		return getTOId2TO().values();
	}

	protected abstract void fillTO(final T to, final IFullNameFetcher fullName, IElement element);

	protected void loadAll() {
		if (getTOId2TO().isEmpty()) {
			return;
		}
		final Set<Long> ids = uniquePOIds();
		load(ids);
	}

	protected Map<Long, IElement> load(final Collection<Long> ids) {
		// Visibilities are collected for the same ids before the elements are loaded.
		AuthModelHolder.getAuthModel().collectVisibilities(ids, null);
		return modelAPI.getElementsById(ids, elementKinds, detailRequired);
	}

	protected Set<Long> uniquePOIds() {
		// Ids that map to the same PO id collapse into one entry.
		final Set<Long> ids = new HashSet<Long>();
		for (final String id : getTOId2TO().keySet()) {
			ids.add(IdUtil.asPO(id));
		}
		return ids;
	}

	protected IElement findPO(final String toId) {
		final Long poId = IdUtil.asPO(toId);
		return modelAPI.getElementById(poId, elementKinds, detailRequired);
	}

	protected Map<String, T> getTOId2TO() {
		if (toID2TO == null) {
			toID2TO = new HashMap<String, T>();
		}
		return toID2TO;
	}

}
