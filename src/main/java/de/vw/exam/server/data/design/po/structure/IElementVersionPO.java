/*
 * Gives callers one view of an element version, whether they hold the plain version or a kind
 * specific detail. The common attributes are read and written through this view, and a detail
 * forwards them to its version. Changes are tracked per feature id after startRecording. The
 * serialized description and stereotype values each have a separate signature column that
 * setInvalidSha1 marks for recalculation. getElementVersion reaches the row holding the common
 * columns, and getElement reaches the row shared by all versions of the element.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.BitSet;

/**
 * One version of a model element: either the plain {@link XmElementVersionPO} or a detail
 * ({@link XmElementDetailPO}) that adds the kind specific columns to it. The common attributes
 * are always those of the {@link XmElementVersionPO}; the element attributes (uuid, domain) those
 * of the {@link XmElementPO}.
 */
public interface IElementVersionPO extends IWithElementPO {

	/** @return element, branch and version id */
	IdObjBranchVersion getId();

	/** @return the plain version (this object itself for an {@link XmElementVersionPO}) */
	XmElementVersionPO getElementVersion();

	/** @return the model domain of the element, null outside of domains */
	Long getDomainId();

	/** @return the uuid of the element */
	String getUuid();

	ElementKind getElementKind();

	/**
	 * On a detail this changes the kind stored in the version row, not anything in the detail row.
	 */
	void setElementKind(ElementKind elementKind);

	String getName();

	void setName(String name);

	Long getParentId();

	void setParentId(Long parentId);

	long getLastWriteDate();

	void setLastWriteDate(long lastWriteDate);

	String getLastWriteBy();

	void setLastWriteBy(String lastWriteBy);

	/** @return the lock counter of the element */
	short getLockv();

	/**
	 * In the shown implementations this writes the element row's counter, so all versions of one
	 * element share a single value.
	 */
	void setLockv(short lockv);

	boolean isConflicted();

	void setConflicted(boolean conflicted);

	boolean isGeneric();

	void setGeneric(boolean generic);

	boolean isDeprecated();

	void setDeprecated(boolean deprecated);

	Confidentiality getConfidentiality();

	void setConfidentiality(Confidentiality confidentiality);

	Long getIconStereotypeId();

	void setIconStereotypeId(Long iconStereotypeId);

	/** @return the serialized description (DocSO) */
	String getDescriptionSerialized();

	void setDescriptionSerialized(String descriptionSerialized);

	String getDescriptionSha1();

	/**
	 * Signatures are plain setters with no feature id; the version implementation recomputes them
	 * from the serialized columns in updateSha1.
	 */
	void setDescriptionSha1(String descriptionSha1);

	/** @return the serialized stereotype and tag assignments (TagAssignmentsSO) */
	String getStereoValSerialized();

	void setStereoValSerialized(String stereoValSerialized);

	String getStereoValSha1();

	void setStereoValSha1(String stereoValSha1);

	/** Marks the signatures of the serialized columns as to be calculated before the next write. */
	void setInvalidSha1(boolean invalidSha1);

	/**
	 * Starts recording which features are changed from now on (see {@link #getChangedFeatures()}).
	 */
	void startRecording();

	/** @return whether changes are being recorded */
	boolean isRecording();

	/**
	 * @return the ids of the features changed since {@link #startRecording()}; for a detail only the
	 *         detail's own features (those of the version are recorded by the version)
	 */
	BitSet getChangedFeatures();
}
