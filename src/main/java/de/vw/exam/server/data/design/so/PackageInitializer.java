/*
 * Forces every serialized-object EMF package to initialize by touching each package's eINSTANCE
 * once, so all packages are known before any SO is created or read.
 */
package de.vw.exam.server.data.design.so;

/**
 * Initializes and registers the EMF packages of the serialized objects (SOs), so that they can be
 * created and deserialized by name space URI from the start on.
 */
public final class PackageInitializer {

	private PackageInitializer() {
	}

	/**
	 * Initializes every SO package; calling it again does nothing more.
	 */
	public static void init() {
		// Reading eINSTANCE runs the package's static initialization, which in generated EMF code
		// creates the package and registers it under its name space URI; eClass() only gives the
		// read a statement form. The static field is set once per class, so repeat calls find the
		// work done.
		SerializedDataPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.ad.AdPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.cp.CpPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.doc.DocPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.em.EmPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.gen.GenPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.icon.IconPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.op.OpPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.pm.PmPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.pt.PtPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.rd.RdPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.rq.RqPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.sc.ScPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.schema.SchemaPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.sd.SdPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.tag.TagPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.tg.TgPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.tp.TpPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.tu.TuPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.vc.VcPackage.eINSTANCE.eClass();
		de.vw.exam.server.data.design.so.vm.VmPackage.eINSTANCE.eClass();
	}
}
