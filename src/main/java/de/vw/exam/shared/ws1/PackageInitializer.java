/*
 * Forces every transfer object EMF package to initialize, so each one registers its name space URI
 * before any object is created or read. Each line touches the package's eINSTANCE.
 */
package de.vw.exam.shared.ws1;

/**
 * Initializes and registers the EMF packages of the transfer objects, so that their classes can
 * be created and (de)serialized by name space URI from the start on.
 */
public final class PackageInitializer {

	private PackageInitializer() {
	}

	/**
	 * Initializes every transfer object package; calling it again does nothing more.
	 */
	public static void init() {
		// Kept first, so the basic enums and data types are registered before any other package
		// here.
		de.vw.exam.shared.ws1.basetypes.PackageInitializer.init();
		// A bare field access is not a Java statement, so eClass() is called on eINSTANCE to
		// trigger the interface's static initialization. The JVM runs that initialization only
		// once, which makes repeated init calls harmless.
		de.vw.exam.shared.ws1.types.TypesPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.anyeditor.AnyEditorPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.base.BasePackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.browser.BrowserPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.create.CreatePackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.model.ModelPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.properties.PropertiesPackage.eINSTANCE.eClass();
		// the editor packages
		de.vw.exam.shared.ws1.ad.ActivityDiagramPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.sd.SequenceDiagramPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.rd.RelationDiagramPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.parameter.ParameterPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.varmapping.VarMappingPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.scripting.ScriptingPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.vcontrol.VersionControlPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.generator.GeneratorPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.requirements.RequirementsPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.authorization.AuthorizationPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.searchreplace.SearchReplacePackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.multiedit.MultiEditPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.testgroup.TestGroupPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.busmapping.BusmappingPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.classification.ClassificationPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.composition.CompositionPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.updatetestsuite.UpdateTestSuitePackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.sysconfig.SysConfigPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.testcampaign.TestCampaignPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.groovy.GroovyPackage.eINSTANCE.eClass();
		de.vw.exam.shared.ws1.evtmapping.EvtMappingPackage.eINSTANCE.eClass();
		// A package left out of this list is initialized only when its code is first touched, so
		// lookups by URI fail before then.
		de.vw.exam.shared.ws1.pythonbody.PythonBodyPackage.eINSTANCE.eClass();
	}
}
