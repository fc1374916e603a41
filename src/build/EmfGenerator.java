import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.codegen.ecore.generator.GeneratorAdapterFactory;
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

	private static final String GEN = "http://www.eclipse.org/emf/2002/GenModel";

	public static void main(String[] args) throws Exception {
		File modelDir = new File(args[0]).getAbsoluteFile();
		File outDir = new File(args[1]).getAbsoluteFile();
		outDir.mkdirs();
		EcorePackage.eINSTANCE.eClass();
		GenModelPackage.eINSTANCE.eClass();
		GeneratorAdapterFactory.Descriptor.Registry.INSTANCE.addDescriptor(
				GenModelPackage.eNS_URI, GenModelGeneratorAdapterFactory.DESCRIPTOR);

		ResourceSet rs = new ResourceSetImpl();
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore",
				new EcoreResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("genmodel",
				new XMIResourceFactoryImpl());
		rs.getURIConverter().getURIMap().put(URI.createPlatformResourceURI("/emf/", false),
				URI.createFileURI(outDir.getPath() + File.separator));

		List<File> files = new ArrayList<>();
		collect(modelDir, files);
		List<EPackage> packages = new ArrayList<>();
		for (File f : files) {
			Resource r = rs.getResource(URI.createFileURI(f.getPath()), true);
			for (Object o : r.getContents()) {
				if (o instanceof EPackage) {
					packages.add((EPackage) o);
				}
			}
		}
		EcoreUtil.resolveAll(rs);

		GenModel genModel = GenModelFactory.eINSTANCE.createGenModel();
		genModel.setModelDirectory("/emf");
		genModel.setModelName("exam");
		genModel.setModelPluginID("exam");
		genModel.setComplianceLevel(GenJDKLevel.JDK80_LITERAL);
		genModel.setCodeFormatting(false);
		genModel.setUpdateClasspath(false);
		genModel.setBundleManifest(false);
		genModel.setCanGenerate(true);
		genModel.initialize(packages);
		Resource genRes = rs.createResource(URI.createFileURI(new File(outDir, "exam.genmodel").getPath()));
		genRes.getContents().add(genModel);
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
		if (d.getSeverity() == Diagnostic.ERROR) {
			throw new IllegalStateException(d.toString());
		}
		Generator generator = new Generator();
		generator.setInput(genModel);
		Diagnostic result = generator.generate(genModel,
				GenBaseGeneratorAdapter.MODEL_PROJECT_TYPE, new BasicMonitor());
		if (result.getSeverity() == Diagnostic.ERROR) {
			throw new IllegalStateException(result.toString());
		}
		System.out.println("EMF: generated " + packages.size() + " packages into " + outDir);
	}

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
