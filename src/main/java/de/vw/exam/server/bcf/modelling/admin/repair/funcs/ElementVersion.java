/*
 * Holds one element version row: its element, branch and version id, name, parent id and raw kind
 * value, all final. Equality and hash code use only the id, so sets and maps treat two instances
 * with the same id as one regardless of name or parent.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import org.eclipse.jdt.annotation.Checks;

@SuppressWarnings("nls")
public class ElementVersion {
	private final IdObjBranchVersion id;
	private final String name;
	private final long parentId;
	private final short elementKindImpl;

	public ElementVersion(final IdObjBranchVersion id, final String name, final long parentId,
	        final short elementKindImpl) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.elementKindImpl = elementKindImpl;
	}

	public IdObjBranchVersion getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getParentId() {
		return parentId;
	}

	public short getElementKindImpl() {
		return elementKindImpl;
	}

	/**
	 * Converts the raw kind and throws with the offending number when ElementKind.get finds no
	 * match.
	 */
	public ElementKind getElementKind() {
		return Checks.requireNonNull(ElementKind.get(elementKindImpl), "Invalid ElementKind " + elementKindImpl);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ElementVersion)) {
			return false;
		}
		return id.equals(((ElementVersion) obj).id);
	}

	@Override
	public String toString() {
		return "ElementVersion(id=" + id + ",kind=" + elementKindImpl + ",parent=" + parentId + ",name='" + name + "')";
	}
}
