/*
 * Unmarshals an AUTOSAR 3.2.2 file once with JAXB and walks its package tree into lookup maps, so
 * import code can resolve *-REF paths by lookup instead of searching the tree. Both constructors
 * read and index completely. A file that cannot be unmarshalled, or whose root is not AUTOSAR, is
 * logged and turned into an IllegalArgumentException. Clusters are keyed by bare short name and
 * everything else by full path; channels and triggerings nest under their cluster's path. One JAXB
 * context serves all instances.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.autosar._3_2_2.ARPACKAGE;
import org.autosar._3_2_2.AUTOSAR;
import org.autosar._3_2_2.CANCLUSTER;
import org.autosar._3_2_2.ECUINSTANCE;
import org.autosar._3_2_2.FRAME;
import org.autosar._3_2_2.IPDUTRIGGERING;
import org.autosar._3_2_2.ISIGNAL;
import org.autosar._3_2_2.ISIGNALTRIGGERING;
import org.autosar._3_2_2.LINCLUSTER;
import org.autosar._3_2_2.MULTIPLEXEDIPDU;
import org.autosar._3_2_2.NMPDU;
import org.autosar._3_2_2.PHYSICALCHANNEL;
import org.autosar._3_2_2.SIGNALIPDU;
import org.autosar._3_2_2.SYSTEMSIGNAL;

/**
 * Reads an AUTOSAR 3.2.2 system description and indexes the elements the bus import needs: the
 * CAN and LIN clusters by short name, the ECU instances, and channels, frames, PDUs, triggerings
 * and signals by their AUTOSAR path (the short names of the enclosing packages and elements joined
 * by "/", as the *-REF elements name them).
 */
public class BMAutosar322XMLParser {

	/**
	 * createUnmarshaller creates this lazily under the class lock and then reuses it; the context
	 * is shared, while each read gets its own unmarshaller.
	 */
	private static JAXBContext context;

	/** Receives read problems. */
	protected final ParserLogger logger;

	/** CAN clusters by short name. */
	protected final Map<String, CANCLUSTER> canClusters = new LinkedHashMap<String, CANCLUSTER>();

	/** LIN clusters by short name. */
	protected final Map<String, LINCLUSTER> linClusters = new LinkedHashMap<String, LINCLUSTER>();

	/** All ECU instances in file order. */
	protected final List<ECUINSTANCE> ecus = new ArrayList<ECUINSTANCE>();

	/** Physical channels by path. */
	protected final Map<String, PHYSICALCHANNEL> physicalChannels = new HashMap<String, PHYSICALCHANNEL>();

	/** Frames by path. */
	protected final Map<String, FRAME> frames = new HashMap<String, FRAME>();

	/** NM-PDUs by path. */
	protected final Map<String, NMPDU> nmPDUs = new HashMap<String, NMPDU>();

	/** Signal I-PDUs by path. */
	protected final Map<String, SIGNALIPDU> signalIPDUs = new HashMap<String, SIGNALIPDU>();

	/** Multiplexed I-PDUs by path. */
	protected final Map<String, MULTIPLEXEDIPDU> muxPDUs = new HashMap<String, MULTIPLEXEDIPDU>();

	/** I-PDU triggerings by path. */
	protected final Map<String, IPDUTRIGGERING> iPduTriggerings = new HashMap<String, IPDUTRIGGERING>();

	/** I-signal triggerings by path. */
	protected final Map<String, ISIGNALTRIGGERING> iSignalTriggerings = new HashMap<String, ISIGNALTRIGGERING>();

	/** I-signals by path. */
	protected final Map<String, ISIGNAL> iSignals = new HashMap<String, ISIGNAL>();

	/** System signals by path. */
	protected final Map<String, SYSTEMSIGNAL> systemSignals = new HashMap<String, SYSTEMSIGNAL>();

	/**
	 * @param inputFile
	 *            the AUTOSAR 3.2.2 file
	 * @param logger
	 *            receives read problems
	 */
	public BMAutosar322XMLParser(File inputFile, ParserLogger logger) {
		this.logger = logger;
		try {
			// The cast throws ClassCastException when the root is not an AUTOSAR element, and the
			// catch reports that like a parse error.
			index((AUTOSAR) createUnmarshaller().unmarshal(inputFile));
		} catch (JAXBException | ClassCastException e) {
			logger.error("Could not read AUTOSAR 3.2.2 file " + inputFile, e);
			throw new IllegalArgumentException("Could not read AUTOSAR 3.2.2 file " + inputFile, e);
		}
	}

	/**
	 * Reads the AUTOSAR document from the stream; the stream is not closed.
	 *
	 * @param inputStream
	 *            the AUTOSAR 3.2.2 file
	 * @param logger
	 *            receives read problems
	 */
	public BMAutosar322XMLParser(InputStream inputStream, ParserLogger logger) {
		this.logger = logger;
		try {
			// The wrapper ignores close, so the unmarshaller cannot close the caller's stream; all
			// other calls pass through unchanged.
			index((AUTOSAR) createUnmarshaller().unmarshal(new FilterInputStream(inputStream) {
				@Override
				public void close() {
					// the caller closes the stream
				}
			}));
		} catch (JAXBException | ClassCastException e) {
			logger.error("Could not read AUTOSAR 3.2.2 stream", e);
			throw new IllegalArgumentException("Could not read AUTOSAR 3.2.2 stream", e);
		}
	}

	private void index(AUTOSAR autosar) {
		for (ARPACKAGE arPackage : autosar.getTOPLEVELPACKAGES()) {
			// Top-level packages start from an empty parent path, so every path begins with "/",
			// e.g. "/Pkg/Sub/Frame1".
			index(arPackage, "");
		}
	}

	private void index(ARPACKAGE arPackage, String parentPath) {
		// E.g. parent "/A" and package B give "/A/B", which is the prefix of every element and
		// subpackage below B.
		String path = parentPath + "/" + arPackage.getSHORTNAME();
		// Only the element types listed below are indexed; all others are skipped.
		for (Object element : arPackage.getELEMENTS()) {
			if (element instanceof CANCLUSTER) {
				CANCLUSTER cluster = (CANCLUSTER) element;
				// Clusters are keyed by short name only, so a later cluster of the same name in
				// another package replaces the earlier one; in the path maps, a repeated path
				// likewise keeps the last element.
				canClusters.put(cluster.getSHORTNAME(), cluster);
				// Channels live inside their cluster, so their paths extend the cluster's path,
				// e.g. "/Pkg/Cluster1/Channel1".
				indexChannels(cluster.getPHYSICALCHANNELS(), path + "/" + cluster.getSHORTNAME());
			} else if (element instanceof LINCLUSTER) {
				LINCLUSTER cluster = (LINCLUSTER) element;
				linClusters.put(cluster.getSHORTNAME(), cluster);
				indexChannels(cluster.getPHYSICALCHANNELS(), path + "/" + cluster.getSHORTNAME());
			} else if (element instanceof ECUINSTANCE) {
				// ECUs go into a list rather than a map, which keeps file order and duplicates.
				ecus.add((ECUINSTANCE) element);
			} else if (element instanceof FRAME) {
				frames.put(path + "/" + ((FRAME) element).getSHORTNAME(), (FRAME) element);
			} else if (element instanceof NMPDU) {
				nmPDUs.put(path + "/" + ((NMPDU) element).getSHORTNAME(), (NMPDU) element);
			} else if (element instanceof SIGNALIPDU) {
				signalIPDUs.put(path + "/" + ((SIGNALIPDU) element).getSHORTNAME(), (SIGNALIPDU) element);
			} else if (element instanceof MULTIPLEXEDIPDU) {
				muxPDUs.put(path + "/" + ((MULTIPLEXEDIPDU) element).getSHORTNAME(), (MULTIPLEXEDIPDU) element);
			} else if (element instanceof ISIGNAL) {
				iSignals.put(path + "/" + ((ISIGNAL) element).getSHORTNAME(), (ISIGNAL) element);
			} else if (element instanceof SYSTEMSIGNAL) {
				systemSignals.put(path + "/" + ((SYSTEMSIGNAL) element).getSHORTNAME(), (SYSTEMSIGNAL) element);
			}
		}
		// Subpackages are indexed after the package's own elements, depth first.
		for (ARPACKAGE subPackage : arPackage.getSUBPACKAGES()) {
			index(subPackage, path);
		}
	}

	private void indexChannels(List<PHYSICALCHANNEL> channels, String clusterPath) {
		for (PHYSICALCHANNEL channel : channels) {
			String channelPath = clusterPath + "/" + channel.getSHORTNAME();
			physicalChannels.put(channelPath, channel);
			for (IPDUTRIGGERING triggering : channel.getIPDUTRIGGERINGS()) {
				// Triggerings are keyed under their channel's path, e.g.
				// "/Pkg/Cluster1/Channel1/Trig1".
				iPduTriggerings.put(channelPath + "/" + triggering.getSHORTNAME(), triggering);
			}
			for (ISIGNALTRIGGERING triggering : channel.getISIGNALTRIGGERINGS()) {
				iSignalTriggerings.put(channelPath + "/" + triggering.getSHORTNAME(), triggering);
			}
		}
	}

	/**
	 * Synchronized so that concurrent first uses create only one context; each call returns a new
	 * unmarshaller, so unmarshallers are never shared.
	 */
	private static synchronized Unmarshaller createUnmarshaller() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(AUTOSAR.class);
		}
		return context.createUnmarshaller();
	}
}
