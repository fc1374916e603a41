/*
 * Represents a package element whose name is fixed at construction. createNewElement has the
 * creator make it under the given parent and records it with setElement. The public constants are
 * package names for callers.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

public class ServicePackageHelper extends ServiceStructElementHelper<XmPackagePO> {

	public static final String EVENTS = "events";
	public static final String IMPL = "someip";
	public static final String ENS = "enums";

	private String pkgName;

	public ServicePackageHelper(ServiceXmPOManager creator, String pkgName) {
		super(creator, ElementKind.PACKAGE, XmPackagePO.class);
		this.pkgName = pkgName;
	}

	@Override
	public void createNewElement(long parentId) {
		XmPackagePO newpkg = creator.createPackage(getName(), parentId);
		setElement(newpkg);
	}

	@Override
	protected String getName() {
		return pkgName;
	}
}
