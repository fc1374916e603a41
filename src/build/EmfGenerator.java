/*
 * Turns every .ecore file found below the model folder into generated Java source in the output
 * folder, headless. main clears the output folder, registers the EMF packages and the generator
 * factory, loads all models into one ResourceSet and builds a single GenModel over their root
 * EPackages. It then applies per-package annotation settings, stops on error diagnostics,
 * generates model code and finally rewrites each generated enum's source to add extra members. The
 * order matters: packages must be registered before loading, proxies resolved before the GenModel
 * is built, and enums patched only after generation has written them. The URI mapping ties the
 * GenModel's model directory to the output folder, which is the state shared by every step.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.codegen.ecore.generator.GeneratorAdapterFactory;
import org.eclipse.emf.codegen.ecore.genmodel.GenEnum;
import org.eclipse.emf.codegen.ecore.genmodel.GenJDKLevel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelFactory;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenBaseGeneratorAdapter;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenModelGeneratorAdapterFactory;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Build-time driver: turns every .ecore file below the model folder into Java
 * code with EMF's own generator, run headless.
 * Arguments: model folder, output folder.
 * An EPackage's annotation "http://www.eclipse.org/emf/2002/GenModel" may hold
 * "basePackage" and "prefix", which go to its GenPackage.
 */
public class EmfGenerator {

	/**
	 * Annotation source key that main reads for the "basePackage" and "prefix" details of each
	 * EPackage.
	 */
	private static final String GEN = "http://www.eclipse.org/emf/2002/GenModel";

	/**
	 * Expects args[0] and args[1]; fewer arguments end in ArrayIndexOutOfBoundsException. Any
	 * error diagnostic from validation or generation is thrown as IllegalStateException carrying
	 * the diagnostic text, so a failing model fails the build step.
	 */
	public static void main(String[] args) throws Exception {
		// Absolute paths make the file URIs built below absolute, whatever the working directory.
		File modelDir = new File(args[0]).getAbsoluteFile();
		File outDir = new File(args[1]).getAbsoluteFile();
		// Start from an empty folder, so classes removed from a model leave no stale code behind.
		deleteContents(outDir);
		// deleteContents keeps the folder itself, and does nothing if it is missing; mkdirs
		// creates it in that case.
		outDir.mkdirs();
		// Calling eClass() on each eINSTANCE forces the Ecore and GenModel packages to initialize
		// and register before any resource is loaded, so their namespaces can be found when files
		// are parsed standalone.
		EcorePackage.eINSTANCE.eClass();
		GenModelPackage.eINSTANCE.eClass();
		// Without this registration the Generator finds no adapter for GenModel objects.
		GeneratorAdapterFactory.Descriptor.Registry.INSTANCE.addDescriptor(
				GenModelPackage.eNS_URI, GenModelGeneratorAdapterFactory.DESCRIPTOR);

		ResourceSet rs = new ResourceSetImpl();
		// Factories go into this ResourceSet's own extension map, so .ecore files are parsed with
		// the Ecore factory and .genmodel with plain XMI.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore",
				new EcoreResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("genmodel",
				new XMIResourceFactoryImpl());
		// URI mapping is by prefix, so the trailing separator keeps paths below it intact: with
		// model directory "/emf", platform:/resource/emf/a/b/X.java becomes outDir/a/b/X.java.
		rs.getURIConverter().getURIMap().put(URI.createPlatformResourceURI("/emf/", false),
				URI.createFileURI(outDir.getPath() + File.separator));

		List<File> files = new ArrayList<>();
		// collect sorts each folder, so packages are loaded in the same order on every run.
		collect(modelDir, files);
		List<EPackage> packages = new ArrayList<>();
		for (File f : files) {
			// getResource with true loads the file; a malformed file throws here. Only root
			// objects that are EPackages are kept; other roots are skipped.
			Resource r = rs.getResource(URI.createFileURI(f.getPath()), true);
			for (Object o : r.getContents()) {
				if (o instanceof EPackage) {
					packages.add((EPackage) o);
				}
			}
		}
		// Resolves references between .ecore files to the loaded objects before the GenModel is
		// built over them.
		EcoreUtil.resolveAll(rs);

		GenModel genModel = GenModelFactory.eINSTANCE.createGenModel();
		genModel.setModelDirectory("/emf");
		genModel.setModelName("exam");
		genModel.setModelPluginID("exam");
		// Java 8 compliance, with no formatting, classpath update or bundle manifest, so the
		// output is plain source only.
		genModel.setComplianceLevel(GenJDKLevel.JDK80_LITERAL);
		genModel.setCodeFormatting(false);
		genModel.setUpdateClasspath(false);
		genModel.setBundleManifest(false);
		genModel.setCanGenerate(true);
		// initialize creates the GenPackages for the collected EPackages; settings made before
		// this call become the model-wide values.
		genModel.initialize(packages);
		// Places the GenModel in a resource inside the same ResourceSet as the models; the shown
		// code never saves it, so no .genmodel file is written.
		Resource genRes = rs.createResource(URI.createFileURI(new File(outDir, "exam.genmodel").getPath()));
		genRes.getContents().add(genModel);
		// A missing annotation leaves the value from initialize. Example: basePackage "a.b" on an
		// EPackage named "x" yields Java package a.b.x.
		for (GenPackage gp : genModel.getGenPackages()) {
			EPackage ep = gp.getEcorePackage();
			String base = EcoreUtil.getAnnotation(ep, GEN, "basePackage");
			if (base != null) {
				gp.setBasePackage(base);
			}
			String prefix = EcoreUtil.getAnnotation(ep, GEN, "prefix");
			if (prefix != null) {
				gp.setPrefix(prefix);
			}
		}
		Diagnostic d = genModel.diagnose();
		// Only ERROR severity stops the run; warnings pass through to generation.
		if (d.getSeverity() == Diagnostic.ERROR) {
			throw new IllegalStateException(d.toString());
		}
		Generator generator = new Generator();
		generator.setInput(genModel);
		// MODEL_PROJECT_TYPE generates model code only, not edit, editor or test code.
		Diagnostic result = generator.generate(genModel,
				GenBaseGeneratorAdapter.MODEL_PROJECT_TYPE, new BasicMonitor());
		if (result.getSeverity() == Diagnostic.ERROR) {
			throw new IllegalStateException(result.toString());
		}
		// Runs after generate because it edits the files generate has just written;
		// getAllGenPackagesWithClassifiers includes nested packages, so every enum is patched
		// once.
		for (GenPackage gp : genModel.getAllGenPackagesWithClassifiers()) {
			for (GenEnum ge : gp.getGenEnums()) {
				addEnumeratorClass(outDir, ge);
			}
		}
		System.out.println("EMF: generated " + packages.size() + " packages into " + outDir);
	}

	/**
	 * Gives a generated enum the static getEnumeratorClass() (EnumSet helpers of
	 * de.vw.exam.shared.ecore.core.MyEnumeratorClass) and getSingleton() its callers use.
	 */
	private static void addEnumeratorClass(File outDir, GenEnum ge) throws java.io.IOException {
		String qName = ge.getQualifiedName();
		// Path follows the qualified name below outDir: a.b.Color becomes outDir/a/b/Color.java;
		// if that file is absent, readAllBytes throws IOException.
		File f = new File(outDir, qName.replace('.', File.separatorChar) + ".java");
		String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		String name = ge.getName();
		String type = "de.vw.exam.shared.ecore.core.MyEnumeratorClass<" + name + ">";
		// EnumSet.of(this) compiles because, at the Java 8 compliance set in main, GenEnums are
		// generated as Java enums. The constant is static and placed after the literals, so it is
		// initialized after them.
		String method = "\n\t/**\n\t * The enumerator class of this enum: its literals and EnumSet helpers.\n\t */\n"
				+ "\tprivate static final " + type + " ENUMERATOR_CLASS = new de.vw.exam.shared.ecore.core.MyEnumeratorClass<"
				+ name + ">(" + name + ".class);\n\n"
				+ "\t/**\n\t * Returns the enumerator class of this enum.\n\t */\n"
				+ "\tpublic static " + type + " getEnumeratorClass() {\n\t\treturn ENUMERATOR_CLASS;\n\t}\n\n"
				+ "\t/**\n\t * Returns a new modifiable set holding only this literal.\n\t */\n"
				+ "\tpublic java.util.EnumSet<" + name + "> getSingleton() {\n\t\treturn java.util.EnumSet.of(this);\n\t}\n";
		// Relies on the last '}' in the generated source being the enum's closing brace, so the
		// new members land inside the type.
		int end = text.lastIndexOf('}');
		text = text.substring(0, end) + method + text.substring(end);
		// Writes back in UTF-8, the same encoding used for reading, replacing the whole file.
		java.nio.file.Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Deletes depth-first: a folder is emptied before its own delete call. The given folder itself
	 * is kept. listFiles returns null for a missing folder or a plain file, which ends the call,
	 * and delete results are ignored.
	 */
	private static void deleteContents(File dir) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				deleteContents(f);
			}
			f.delete();
		}
	}

	/**
	 * Walks depth-first, sorting each folder's entries by name, and keeps only files whose names
	 * end in ".ecore". Example: a.ecore, m/b.ecore and z.ecore are added in that order.
	 */
	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		java.util.Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, files);
			} else if (f.getName().endsWith(".ecore")) {
				files.add(f);
			}
		}
	}
}
