/*
 * Loads AUTOSAR 4.0 extracts, from files or from the entries of a zip stream, each into its own
 * AutosarUnmarshaller. Once all are loaded, it groups their clusters by bus type into one
 * ClusterMap per type. Any read failure is logged and ends construction with an
 * IllegalArgumentException. Clusters of an unknown or missing kind are logged and skipped.
 */
package de.vw.exam.shared.common.bm;

import de.vw.exam.shared.ws1.basetypes.BusType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import org.autosar._40.AutosarUnmarshaller;
import org.autosar._40.Cluster;

/**
 * Reads one or more AUTOSAR 4.0 ECU extracts and groups their clusters by bus type and name.
 */
public class BMAutosar40XMLParser {

	/** Receives read problems. */
	protected final ParserLogger logger;

	/** One reader per extract, in the order they were read. */
	protected final List<AutosarUnmarshaller> unmarshallers = new ArrayList<AutosarUnmarshaller>();

	/** The clusters of all extracts by bus type. */
	protected final Map<BusType, ClusterMap> bustypeClusters = new EnumMap<BusType, ClusterMap>(BusType.class);

	/**
	 * @param inputFile
	 *            an ECU extract
	 * @param logger
	 *            receives read problems
	 */
	public BMAutosar40XMLParser(File inputFile, ParserLogger logger) {
		// A single file goes through the list constructor, so both constructors share reading and
		// grouping.
		this(Collections.singletonList(inputFile), logger);
	}

	/**
	 * @param inputFiles
	 *            the ECU extracts
	 * @param logger
	 *            receives read problems
	 */
	public BMAutosar40XMLParser(List<File> inputFiles, ParserLogger logger) {
		this.logger = logger;
		for (File inputFile : inputFiles) {
			try (InputStream in = new FileInputStream(inputFile)) {
				read(in, inputFile.getName());
			} catch (IOException e) {
				logger.error("Could not read AUTOSAR 4.0 file " + inputFile, e);
				throw new IllegalArgumentException("Could not read AUTOSAR 4.0 file " + inputFile, e);
			}
		}
		// Grouping runs only after every extract is read, so clusters from all extracts land in
		// the same per-type maps.
		groupClusters();
	}

	/**
	 * Reads every file entry of the archive as one ECU extract. The stream is read to its end but
	 * not closed.
	 *
	 * @param stream
	 *            a zip archive of ECU extracts
	 * @param logger
	 *            receives read problems
	 */
	public BMAutosar40XMLParser(ZipInputStream stream, ParserLogger logger) {
		this.logger = logger;
		try {
			for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
				if (!entry.isDirectory()) {
					// The zip stream is positioned at the entry's data, so reading it consumes
					// just that entry; directory entries have no content and are skipped.
					read(stream, entry.getName());
				}
			}
		} catch (IOException e) {
			logger.error("Could not read the AUTOSAR 4.0 archive", e);
			throw new IllegalArgumentException("Could not read the AUTOSAR 4.0 archive", e);
		}
		groupClusters();
	}

	private void read(InputStream in, String name) {
		try {
			// An extract is kept only if it unmarshals; one failing extract ends the whole
			// construction.
			unmarshallers.add(new AutosarUnmarshaller(in));
		} catch (JAXBException e) {
			logger.error("Could not read AUTOSAR 4.0 extract " + name, e);
			throw new IllegalArgumentException("Could not read AUTOSAR 4.0 extract " + name, e);
		}
	}

	private void groupClusters() {
		for (AutosarUnmarshaller unmarshaller : unmarshallers) {
			for (Cluster cluster : unmarshaller.getClusters()) {
				BusType busType = toBusType(cluster.getClusterKind());
				if (busType == null) {
					logger.error("Cluster " + cluster.getShortName() + " has no variants and is left out.");
					continue;
				}
				// The ClusterMap for a bus type is created on first use, so keys exist only for
				// types that occur.
				bustypeClusters.computeIfAbsent(busType, type -> new ClusterMap()).add(cluster);
			}
		}
	}

	private static BusType toBusType(String clusterKind) {
		if (clusterKind == null) {
			return null;
		}
		// Matching on the Cluster constants maps the four supported kinds; any other kind yields
		// null, and groupClusters then skips that cluster.
		switch (clusterKind) {
			case Cluster.CAN:
				return BusType.CAN;
			case Cluster.LIN:
				return BusType.LIN;
			case Cluster.FLEXRAY:
				return BusType.FLEXRAY;
			case Cluster.ETHERNET:
				return BusType.ETHERNET;
			default:
				return null;
		}
	}
}
