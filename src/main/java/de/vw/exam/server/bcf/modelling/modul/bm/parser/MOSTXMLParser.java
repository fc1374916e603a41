/*
 * Reads a MOST function catalog, held as a JDOM document by the delegate, and serves it through
 * the generic parser contract. FBlock elements become nodes, each function and operation-type pair
 * becomes a transmit message, and parameters become signals. getTxMessages builds message names as
 * FBlockName_FunctionName_OpTypeName; getMessageAttributes and getSignals split them again, and
 * getSignals reads op-type ids from the delegate's op-type map, which only getTxMessages fills, so
 * a node's messages must be listed before its signals. Lookups run XPath over the catalog and
 * optionally over separate op-type, message-header and type-size documents. XPath errors are
 * logged, and the caller gets a partial map instead of an exception.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.BMMOSTXMLParser;
import de.vw.exam.shared.common.bm.ParserLogger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Binds the generic parser to JDOM elements and to a BMMOSTXMLParser delegate, which supplies the
 * documents, the logger and the shared op-type map used by every lookup below.
 */
public class MOSTXMLParser extends GenericXMLParser<Element, BMMOSTXMLParser> {

	public MOSTXMLParser(BMMOSTXMLParser delegate) {
		super(delegate);
	}

	@Override
	public String[] getContainedBusTypes() {
		// A fresh one-element array is returned on each call, so callers cannot change a shared
		// array.
		String result[] = { "MOST" };
		return result;
	}

	@Override
	public String getNodeName(Element node) {
		// The node is expected to be an FBlock element; getChildText yields null when it has no
		// FBlockName child.
		String nodeName = node.getChildText("FBlockName");
		return nodeName;
	}

	@Override
	public String getNodeID(Element node) {
		String id = node.getChildText("FBlockID");
		return id;
	}

	@Override
	public Map<String, String> getBusAttributes() {
		TreeMap<String, String> attributes = new TreeMap<String, String>();

		try {
			// Searches the whole catalog, so when several CatalogVersion entries exist, XPath
			// string conversion takes the first match in document order.
			XPath xPath = XPath.newInstance("//CatalogVersion/Release/text()");
			String releaseVersion = xPath.valueOf(delegate.getDocument());
			attributes.put("CatalogVersionRelease", releaseVersion);

			xPath = XPath.newInstance("//CatalogVersion/Date/text()");
			String releaseDate = xPath.valueOf(delegate.getDocument());
			attributes.put("CatalogVersionDate", releaseDate);
		} catch (JDOMException e) {
			delegate.getLogger().error("getBusAttributes", e);
		}

		return attributes;
	}

	@Override
	public Map<String, String> getNodeAttributes(Element node) {
		// Both keys are always put, with a null value when the child is absent; a TreeMap accepts
		// null values.
		TreeMap<String, String> attributes = new TreeMap<String, String>();

		String fblockKind = node.getChildText("FBlockKind");
		attributes.put("FBlockKind", fblockKind);

		String fblockDescription = node.getChildText("FBlockDescription");
		attributes.put("FBlockDescription", fblockDescription);

		return attributes;
	}

	@Override
	public TreeMap<String, Element> getTxMessages(Element node) {
		TreeMap<String, Element> functions = new TreeMap<String, Element>();
		String nodeName = getNodeName(node);

		try {
			// Each descendant carrying an OPTypeRef attribute gives one entry. The value is always
			// the FBlock node itself, so later lookups start from the FBlock. References that give
			// the same function and op-type name land on the same key and collapse.
			List<Element> opTypeRefNodes = XPath.selectNodes(node, "descendant::*[@OPTypeRef]");
			for (Element opTypeRefNode : opTypeRefNodes) {
				String opTypeRefId = opTypeRefNode.getAttributeValue("OPTypeRef");
				// Matches any catalog definition that has any attribute equal to the reference id,
				// then takes the text of its first child whose element name contains "Name".
				String query = "/FunctionCatalog/Definition/*[@*='" + opTypeRefId + "']/*[contains(name(), 'Name')]";
				XPath xPath = XPath.newInstance(query);
				String opTypeName = xPath.valueOf(delegate.getDocument());
				// Records the op-type name to id mapping in the delegate's shared map, which
				// getSignals reads back by name. If two ids share a name, the later one wins.
				delegate.getOpTypesMap().put(opTypeName, opTypeRefId);

				// Relative to the referencing element, finds the enclosing Function and reads its
				// FunctionName text.
				xPath = XPath.newInstance("ancestor::Function/FunctionName/text()");
				String functionName = xPath.valueOf(opTypeRefNode);

				// Example: FBlock "AudioAmp", function "Volume" and op type "Set" give
				// "AudioAmp_Volume_Set". A part that itself contains "_" makes the later split
				// yield more than three pieces, and that name is then rejected.
				String fullFunctionName = nodeName + "_" + functionName + "_" + opTypeName;
				functions.put(fullFunctionName, node);
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("getTxMessages " + node, e);
		}

		return functions;
	}

	@Override
	public TreeMap<String, Element> getRxMessages(Element node) {
		// Receive messages are not modelled for MOST; this always returns an empty map.
		TreeMap<String, Element> functions = new TreeMap<String, Element>();
		return functions;
	}

	@Override
	public Map<String, String> getMessageAttributes(String messageName, Element parent) {
		TreeMap<String, String> attributes = new TreeMap<String, String>();

		// names[0], the FBlock name, is not used; the FBlock is taken from parent instead.
		String[] names = messageName.split("_");
		if (names.length != 3) {
			String msg = "The Message <" + messageName + "> has not the correct form! Should be <FBlockName>_<FunctionName>_<OpType>.";
			ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
			return attributes;
		}

		String functionName = names[1];
		String opTypeName = names[2];

		try {
			// Takes the first Function under parent whose FunctionName text equals the middle part
			// of the message name; if none matches, the map comes back empty.
			Element functionNode = (Element) XPath.selectSingleNode(parent, "descendant::Function[descendant::FunctionName/text()='" + functionName + "']");
			if (functionNode == null) {
				return attributes;
			}

			String functionID = functionNode.getChildText("FunctionID");
			attributes.put("ID", functionID);

			// FunctionSection is an attribute of the FunctionID element rather than a child of its
			// own.
			String functionSection = functionNode.getChild("FunctionID").getAttributeValue("FunctionSection");
			attributes.put("FunctionSection", functionSection);

			Element functionClassElement = functionNode.getChild("FunctionClass");
			if (functionClassElement != null) {
				String functionClassDesc = functionClassElement.getChildText("FunctionClassDesc");
				attributes.put("FunctionClassDesc", functionClassDesc);

				// Property is checked before Method; when neither child exists, the area stays
				// "unknown" and that word is still used in the op-type queries below.
				String functionClassArea = "unknown";
				Element propertyOrMethodElement = functionClassElement.getChild("Property");
				if (propertyOrMethodElement != null) {
					functionClassArea = "property";
				} else {
					propertyOrMethodElement = functionClassElement.getChild("Method");
					if (propertyOrMethodElement != null) {
						functionClassArea = "method";
					}
				}

				attributes.put("FunctionClassArea", functionClassArea);

				String queryOPTypeCode = "//root/*/" + functionClassArea + "[@name='" + opTypeName + "']/@OPType";
				String queryDirectionID = "//root/*/" + functionClassArea + "[@name='" + opTypeName + "']/direction/ @directionIDRef";

				// Without an op-type document, OPTypeCode and Direction are left out of the map
				// entirely rather than set empty.
				if (delegate.getOpTypesDocument() != null) {
					XPath xPath = XPath.newInstance(queryOPTypeCode);
					String opTypeCode = xPath.valueOf(delegate.getOpTypesDocument());
					// The error is only logged; the empty code is still stored on the next line.
					if (opTypeCode == null || opTypeCode.isEmpty()) {
						delegate.getLogger().error(
								"No OPTypeCode found for OPType " + opTypeName + " in document " + delegate.getOpTypesDocument().getBaseURI()
										+ "! Check your input and configuration file.");
					}
					attributes.put("OPTypeCode", opTypeCode);

					xPath = XPath.newInstance(queryDirectionID);
					String directionID = xPath.valueOf(delegate.getOpTypesDocument());

					// Direction takes two steps: the operation's directionIDRef selects a
					// directionDef entry, and that entry's name text becomes the value.
					String queryDirection = "//root/directionDef[@directionID='" + directionID + "']/name/text()";
					xPath = XPath.newInstance(queryDirection);
					String direction = xPath.valueOf(delegate.getOpTypesDocument());
					attributes.put("Direction", direction);
				}
			}

			// Description and OPTypeName are added even when the function has no FunctionClass.
			String functionDescription = functionNode.getChildText("FunctionDescription");
			attributes.put("FunctionDescription", functionDescription);

			attributes.put("OPTypeName", opTypeName);
		} catch (JDOMException e) {
			delegate.getLogger().error("getMessageAttributes " + messageName + " - " + parent, e);
		}

		return attributes;
	}

	@Override
	public Map<String, Element> getSignals(String messageName, Element parent) {
		TreeMap<String, Element> signals = new TreeMap<String, Element>();
		Element parentElm = parent;

		// Three modes are chosen here. An FBlock parent yields the parameters of a message. The
		// name "ArrayElement" yields an array's element type. "RecordField" yields a record's
		// fields. Any other combination returns an empty map.
		if (parentElm.getName().equalsIgnoreCase("FBlock")) {
			String[] names = messageName.split("_");
			if (names.length != 3) {
				String msg = "The Message <" + messageName + "> has not the correct form! Should be <FBlockName>_<FunctionName>_<OpType>.";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
				return signals;
			}

			String functionName = names[1];
			String opTypeName = names[2];

			try {
				Element functionNode = (Element) XPath.selectSingleNode(parentElm, "descendant::Function[descendant::FunctionName/text()='"
						+ functionName + "']");

				if (functionNode != null) {
					// The id comes from the map that getTxMessages fills; when that has not run
					// for this op type, the lookup gives null and the query below, built with it,
					// matches no elements.
					String opTypeRefId = (String) delegate.getOpTypesMap().get(opTypeName);
					// Each element inside the function that references this op type is a candidate
					// parameter.
					List<Element> paramNodes = XPath.selectNodes(functionNode, "descendant::*[@OPTypeRef ='" + opTypeRefId + "']");
					for (Element paramNode : paramNodes) {
						// Walks up to the nearest ancestor that has a ParamName-like descendant
						// and reads that name. Signals are keyed by this name, so a repeated name
						// overwrites the earlier entry.
						XPath xPath = XPath.newInstance("ancestor::*[descendant::*[contains(name(), 'ParamName')]][1]/descendant::*[contains(name(), 'ParamName')]/text()");
						String paramName = xPath.valueOf(paramNode);

						// A parameter with no ParamType-like element among its ancestors' children
						// is skipped without a log entry.
						Element paramTypeNode = (Element) XPath.selectSingleNode(paramNode, "ancestor::*/*[contains(name(), 'ParamType')]");
						if (paramTypeNode == null) {
							continue;
						}

						// The first descendant of the ParamType element is the concrete type
						// element, such as TNumber or TVoid; its element name decides the type.
						Element tTypeNode = (Element) XPath.selectSingleNode(paramTypeNode, "descendant::*");
						String tType = tTypeNode.getName();

						if (tType.equalsIgnoreCase("TVoid") == false) {
							signals.put(paramName, paramNode);
						}
						// Exclude TVoid parameters except for ErrorCode and ErrorInfo parameters
						else if (paramName.equalsIgnoreCase("ErrorCode") || paramName.equalsIgnoreCase("ErrorInfo")) {
							signals.put(paramName, paramNode);
						}
					}

					// now insert header parameter
					insertHeaderParameters(signals);
				}
			} catch (JDOMException e) {
				delegate.getLogger().error("getSignals " + messageName + " - " + parentElm, e);
			}
		} else if (messageName.equalsIgnoreCase("ArrayElement")) {
			try {
				// In this mode parent lies inside a parameter. The parameter element is found as
				// the parent of the nearest ParamName-like node.
				XPath xPath = XPath.newInstance("ancestor::*[descendant::*[contains(name(), 'ParamName')]][1]/descendant::*[contains(name(), 'ParamName')]");
				Element paramNameNode = (Element) xPath.selectSingleNode(parentElm);
				Element paramNode = paramNameNode.getParentElement();

				// The signal value is the element-type node itself; getSignalAttributes recognises
				// it because its parent is TArrayElementType.
				Element tArrayElementType = (Element) XPath.selectSingleNode(paramNode, "descendant::TArrayElementType/*");
				signals.put("ArrayElement", tArrayElementType);

			} catch (JDOMException e) {
				delegate.getLogger().error("getSignals " + messageName + " - " + parentElm, e);
			}
		} else if (messageName.equalsIgnoreCase("RecordField")) {
			try {
				// A parent that is already a TRecord, such as a record nested in another, is used
				// directly; otherwise the first TRecord under the owning parameter is looked up.
				if (parentElm.getName().equalsIgnoreCase("TRecord") == false) {
					XPath xPath = XPath.newInstance("ancestor::*[descendant::*[contains(name(), 'ParamName')]][1]/descendant::*[contains(name(), 'ParamName')]");
					Element paramNameNode = (Element) xPath.selectSingleNode(parentElm);
					Element paramNode = paramNameNode.getParentElement();
					parentElm = (Element) XPath.selectSingleNode(paramNode, "descendant::TRecord");
				}

				// The descendant axis also collects fields of records nested inside this one. They
				// are keyed by TRecordFieldName, and later duplicates overwrite earlier ones.
				List<Element> tRecordFieldNodes = XPath.selectNodes(parentElm, "descendant::TRecordField");
				for (Element tRecordFieldNode : tRecordFieldNodes) {
					String tRecordFieldName = tRecordFieldNode.getChildText("TRecordFieldName");
					signals.put(tRecordFieldName, tRecordFieldNode);
				}

			} catch (JDOMException e) {
				delegate.getLogger().error("getSignals " + messageName + " - " + parentElm, e);
			}
		}

		return signals;
	}

	/**
	 * Adds header parameters to the signals map.
	 *
	 * @param signalsMap
	 *            The Map which additional parameters will be put to.
	 */
	private void insertHeaderParameters(Map<String, Element> signalsMap) {
		// The header document is optional; without it only an error is logged and the signals map
		// keeps just the function parameters.
		if (delegate.getMessageHeaderDocument() != null) {
			try {
				List<Element> headerParameters = XPath.selectNodes(delegate.getMessageHeaderDocument(), "//Header/Param");
				if (headerParameters != null) {
					for (Element headerParameter : headerParameters) {
						// Header parameters are keyed by their name attribute, so one with the
						// same name as a function parameter replaces that entry.
						// getSignalAttributes recognises them by their parent element named
						// Header.
						signalsMap.put(headerParameter.getAttributeValue("name"), headerParameter);
					}
				}
			} catch (JDOMException e) {
				delegate.getLogger().error("insertHeaderParameters", e);
			}
		} else {
			delegate.getLogger().error("No message Header Document defined! MOST Header Parameters will not be generated!");
		}
	}

	/**
	 * Fills attributes for a header parameter. Its layout differs from catalog parameters: the
	 * type element name is used as is, and the type reference comes from a lowercase "type"
	 * attribute.
	 */
	private void insertHeaderParameterSignals(Map<String, String> attributes, Element signalNode) {
		if (delegate.getMessageHeaderDocument() == null) {
			delegate.getLogger().error("No message Header Document defined! MOST Header Parameters will not be generated!");
			return;
		}
		// The usedForHeader flag is set before any lookup, so it stays in the map even if the
		// XPath below fails.
		attributes.put("usedForHeader", "true");

		String description = signalNode.getChildText("ParamDescription");
		attributes.put("Description", description);

		try {
			Element typeNode = (Element) XPath.selectSingleNode(signalNode, "descendant::ParamType/*");

			String type = typeNode.getName();
			attributes.put("Type", type);

			String typeRef = typeNode.getAttributeValue("type");
			attributes.put("TypeRef", typeRef);
			// Only the "Number" type collects range, step and unit details; every other type keeps
			// just Type, TypeRef and Description.
			if (type.equalsIgnoreCase("Number")) {
				Element metaInformation = typeNode.getChild("Metainformation");
				if (metaInformation != null) {
					String exponent = metaInformation.getChildText("Exponent");
					attributes.put("Exponent", exponent);
					String rangeMin = metaInformation.getChildText("RangeMin");
					attributes.put("RangeMin", rangeMin);
					String rangeMax = metaInformation.getChildText("RangeMax");
					attributes.put("RangeMax", rangeMax);
					String step = metaInformation.getChildText("Step");
					attributes.put("Step", step);

					Element unitNode = metaInformation.getChild("Unit");
					if (unitNode != null) {
						String unitName = unitNode.getAttributeValue("name");
						attributes.put("UnitName", unitName);

						String unitCode = unitNode.getAttributeValue("code");
						attributes.put("UnitCode", unitCode);

						String unitGroup = unitNode.getAttributeValue("group");
						attributes.put("UnitGroup", unitGroup);
					}
				}
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("insertHeaderParameterSignals", e);
		}
	}

	@Override
	public Map<String, String> getSignalAttributes(String signalName, Element signalNode) {
		TreeMap<String, String> attributes = new TreeMap<String, String>();

		try {
			// Chooses by the signal node's shape: a header parameter, an array element type, a
			// record field, or else a plain function parameter.
			if (signalNode.getParentElement().getName().equalsIgnoreCase("Header")) {
				insertHeaderParameterSignals(attributes, signalNode);
				return attributes;
			}

			Element tTypeNode;
			if (signalNode.getParentElement().getName().equalsIgnoreCase("TArrayElementType")) {
				// For array elements the signal node already is the type element, so no position
				// or description is stored.
				tTypeNode = signalNode;
			} else if (signalNode.getName().equalsIgnoreCase("TRecordField")) {
				// A record field's position comes from its FieldIdx attribute rather than from a
				// ParamPos child.
				String fieldIdx = signalNode.getAttributeValue("FieldIdx");
				attributes.put("Position", fieldIdx);

				String tRecordFieldName = signalNode.getChildText("TRecordFieldName");
				attributes.put("RecordFieldName", tRecordFieldName);

				String tRecordFieldDesc = signalNode.getChildText("TRecordFieldDesc");
				attributes.put("RecordFieldDescription", tRecordFieldDesc);

				tTypeNode = (Element) XPath.selectSingleNode(signalNode, "descendant::TRecordFieldType/*");
			} else {
				// ParamIdx is read from the ParamName-like element of the nearest enclosing
				// parameter, not from the signal node itself.
				XPath xPath = XPath.newInstance("ancestor::*[descendant::*[contains(name(), 'ParamName')]][1]/descendant::*[contains(name(), 'ParamName')]");
				Element paramNameNode = (Element) xPath.selectSingleNode(signalNode);

				String paramIdx = paramNameNode.getAttributeValue("ParamIdx");
				attributes.put("ParamIdx", paramIdx);

				String position = signalNode.getChildText("ParamPos");
				// A non-numeric position is only logged and is still stored unchanged.
				if (!Helper.isNumber(position)) {
					delegate.getLogger().error("Position of Parameter " + signalName + " is not a number!");
				}
				attributes.put("Position", position);

				// The parameter element, as parent of the ParamName node, carries the description.
				String description = paramNameNode.getParentElement().getChildText("ParamDescription");
				attributes.put("Description", description);

				Element paramTypeNode = (Element) XPath.selectSingleNode(signalNode, "ancestor::*/*[contains(name(), 'ParamType')]");

				tTypeNode = (Element) XPath.selectSingleNode(paramTypeNode, "descendant::*");
			}

			// All four shapes except header parameters share the type handling below.
			getSignalAttributes(signalName, attributes, tTypeNode);

		} catch (JDOMException e) {
			delegate.getLogger().error("getSignalAttributes " + signalName + " - " + signalNode, e);
		}

		return attributes;
	}

	/**
	 * Maps the type element's name, compared case-insensitively, to a Type value plus
	 * type-specific keys. An unrecognised type name leaves only TypeRef in the map.
	 */
	private void getSignalAttributes(String signalName, TreeMap<String, String> attributes, Element tTypeNode) throws JDOMException {
		String tType = tTypeNode.getName();

		String typeRef = tTypeNode.getAttributeValue("TypeRef");
		// Resolves the TypeRef id to its TDefName in the catalog. The resolved name is also what
		// the helpers pass to getMaxSize to look up a defined size.
		XPath xPath = XPath.newInstance("//FunctionCatalog/Definition/*[@*='" + typeRef + "']/TDefName/text()");
		String typeRefName = xPath.valueOf(delegate.getDocument());
		attributes.put("TypeRef", typeRefName);

		if (tType.equalsIgnoreCase("TNumber")) {
			attributes.put("Type", "Number");
			getAttributesForTNumber(tTypeNode, attributes);
		} else if (tType.equalsIgnoreCase("TVoid")) {
			// A TVoid ErrorCode or ErrorInfo is still emitted as a signal by getSignals, so it
			// gets fixed Enum or Stream settings here, which also replace the resolved TypeRef.
			if (signalName.equalsIgnoreCase("ErrorCode")) {
				String msg = "parameter type of ErrorCode is TVoid - setting type to Enum!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
				attributes.put("Type", "Enum");
				attributes.put("TypeRef", "Enum");
				attributes.put("TEnumMax", "254");
			} else if (signalName.equalsIgnoreCase("ErrorInfo")) {
				String msg = "parameter type of ErrorInfo is TVoid - setting type to Stream!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
				attributes.put("Type", "Stream");
				attributes.put("TypeRef", "Stream");
				attributes.put("Length", "4095");
			} else {
				attributes.put("Type", "Void");
			}
		} else if (tType.equalsIgnoreCase("TBool")) {
			attributes.put("Type", "Boolean");
			getAttributesForTBool(tTypeNode, attributes);
		} else if (tType.equalsIgnoreCase("TBitField")) {
			attributes.put("Type", "BitField");
			getAttributesForTBitField(tTypeNode, typeRefName, attributes);
		} else if (tType.equalsIgnoreCase("TEnum")) {
			attributes.put("Type", "Enum");
			getAttributesForTEnum(delegate.getLogger(), tTypeNode, attributes);
		} else if (tType.equalsIgnoreCase("TString")) {
			attributes.put("Type", "String");
			getAttributesForTString(tTypeNode, typeRefName, attributes);
		} else if (tType.equalsIgnoreCase("TStream")) {
			// A TStream reference other than type_stream only triggers a warning; the stream is
			// processed as usual.
			if (typeRef != null && (!typeRef.equals("type_stream"))) {
				String msg = "The TStream element contains a type reference which is not equal with type_stream. The TypeRef contains " + typeRef;
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
			}
			attributes.put("Type", "Stream");
			getAttributesForTStream(tTypeNode, typeRefName, attributes);
		} else if (tType.equalsIgnoreCase("TCStream")) {
			// TCStream needs no size lookup; only its MediaType is copied.
			attributes.put("Type", "Stream");
			getAttributesForTCStream(tTypeNode, attributes);
		} else if (tType.equalsIgnoreCase("TShortStream")) {
			attributes.put("Type", "Stream");
			getAttributesForTShortStream(tTypeNode, typeRefName, attributes);
		} else if (tType.equalsIgnoreCase("TArray")) {
			attributes.put("Type", "Array");
			getAttributesForTArray(tTypeNode, typeRefName, attributes);
		} else if (tType.equalsIgnoreCase("TRecord")) {
			attributes.put("Type", "Record");
			getAttributesForTRecord(tTypeNode, typeRefName, attributes);
		}
	}

	/**
	 * Range, exponent and step are copied as raw text. The unit is resolved through the catalog's
	 * UnitDef entry that matches the Unit child's UnitRef.
	 */
	private void getAttributesForTNumber(Element tTypeNode, TreeMap<String, String> attributes) {
		String exponent = tTypeNode.getChildText("Exponent");
		attributes.put("Exponent", exponent);

		String rangeMin = tTypeNode.getChildText("RangeMin");
		attributes.put("RangeMin", rangeMin);

		String rangeMax = tTypeNode.getChildText("RangeMax");
		attributes.put("RangeMax", rangeMax);

		String step = tTypeNode.getChildText("Step");
		attributes.put("Step", step);

		Element unitNode = tTypeNode.getChild("Unit");
		String unitRef = unitNode.getAttributeValue("UnitRef");

		String query = "//FunctionCatalog/Definition/UnitDef[@UnitID='" + unitRef + "']/UnitDefName/text()";
		try {
			XPath xPath = XPath.newInstance(query);
			String unitDefName = xPath.valueOf(delegate.getDocument());
			attributes.put("UnitName", unitDefName);

			query = "//FunctionCatalog/Definition/UnitDef[@UnitID='" + unitRef + "']/UnitDefCode/text()";
			xPath = XPath.newInstance(query);
			String unitDefCode = xPath.valueOf(delegate.getDocument());
			attributes.put("UnitCode", unitDefCode);

			query = "//FunctionCatalog/Definition/UnitDef[@UnitID='" + unitRef + "']/UnitDefGroup/text()";
			xPath = XPath.newInstance(query);
			String unitDefGroup = xPath.valueOf(delegate.getDocument());
			// UnitGroup is stored only when non-empty, unlike UnitName and UnitCode, which are
			// stored even when empty.
			if (unitDefGroup != null && !unitDefGroup.isEmpty()) {
				attributes.put("UnitGroup", unitDefGroup);
			}

			// Replaces the TypeRef set by the caller with the name resolved from the TypeRef
			// attribute of the first element found below the TNumber node.
			xPath = XPath.newInstance("descendant::*/@TypeRef");
			String typeRef = xPath.valueOf(tTypeNode);
			xPath = XPath.newInstance("//FunctionCatalog/Definition/*[@*='" + typeRef + "']/TDefName/text()");
			String typeRefName = xPath.valueOf(delegate.getDocument());
			attributes.put("TypeRef", typeRefName);
		} catch (JDOMException e) {
			delegate.getLogger().error("getAttributesForTNumber", e);
		}
	}

	private static void getAttributesForTBool(Element tTypeNode, TreeMap<String, String> attributes) {
		// Fields are numbered in document order, so the first TBoolField gives BitPos0,
		// BitTrueDesc0 and BitFalseDesc0, the next one gives the keys ending in 1, and so on.
		List<Element> tBoolFieldNodes = tTypeNode.getChildren("TBoolField");
		if (tBoolFieldNodes != null) {
			int i = 0;
			for (Element tBoolFieldNode : tBoolFieldNodes) {
				String bitPos = tBoolFieldNode.getAttributeValue("BitPos");
				attributes.put("BitPos" + i, bitPos);

				String bitTrueDesc = tBoolFieldNode.getChildText("BitTrueDesc");
				attributes.put("BitTrueDesc" + i, bitTrueDesc);

				String bitFalseDesc = tBoolFieldNode.getChildText("BitFalseDesc");
				attributes.put("BitFalseDesc" + i, bitFalseDesc);

				i++;
			}
		}
	}

	/**
	 * Same numbered bit keys as TBool, plus a Length that getMaxSize resolves when the attribute
	 * is not a number.
	 */
	private void getAttributesForTBitField(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		String length = tTypeNode.getAttributeValue("Length");
		length = getMaxSize(type, length);
		attributes.put("Length", length);

		List<Element> tBoolFieldNodes = tTypeNode.getChildren("TBoolField");
		if (tBoolFieldNodes != null) {
			int i = 0;
			for (Element tBoolFieldNode : tBoolFieldNodes) {
				String bitPos = tBoolFieldNode.getAttributeValue("BitPos");
				attributes.put("BitPos" + i, bitPos);

				String bitTrueDesc = tBoolFieldNode.getChildText("BitTrueDesc");
				attributes.put("BitTrueDesc" + i, bitTrueDesc);

				String bitFalseDesc = tBoolFieldNode.getChildText("BitFalseDesc");
				attributes.put("BitFalseDesc" + i, bitFalseDesc);

				i++;
			}
		}
	}

	/**
	 * Static, so the logger is passed in. Every TEnumValue below the type, nested ones included,
	 * gives an EnumCode/EnumValue pair numbered from 0 in document order.
	 */
	private static void getAttributesForTEnum(ParserLogger logger, Element tTypeNode, TreeMap<String, String> attributes) {
		String maximum = tTypeNode.getAttributeValue("TEnumMax");
		attributes.put("TEnumMax", maximum);

		try {
			List<Element> enumValueNodes = XPath.selectNodes(tTypeNode, "descendant::TEnumValue");
			if (enumValueNodes != null) {
				int i = 0;
				for (Element enumValueNode : enumValueNodes) {
					String enumCode = enumValueNode.getAttributeValue("Code");
					attributes.put("EnumCode" + i, enumCode);

					String enumValue = enumValueNode.getText();
					attributes.put("EnumValue" + i, enumValue);

					i++;
				}
			}
		} catch (JDOMException e) {
			logger.error("getAttributesForTEnum", e);
		}
	}

	private void getAttributesForTString(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		// A symbolic or missing MaxSize is replaced by the size that getMaxSize finds for the type
		// name.
		String maxSize = tTypeNode.getAttributeValue("MaxSize");
		maxSize = getMaxSize(type, maxSize);
		attributes.put("MaxSize", maxSize);
	}

	private void getAttributesForTStream(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		String length = tTypeNode.getAttributeValue("Length");
		length = getMaxSize(type, length);
		attributes.put("Length", length);
	}

	private static void getAttributesForTCStream(Element tTypeNode, TreeMap<String, String> attributes) {
		String mediaType = tTypeNode.getAttributeValue("MediaType");
		attributes.put("MediaType", mediaType);
	}

	private void getAttributesForTShortStream(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		String maxLength = tTypeNode.getAttributeValue("MaxLength");
		maxLength = getMaxSize(type, maxLength);
		attributes.put("MaxLength", maxLength);
	}

	/**
	 * NMax is resolved like other sizes. ArrayName and ArrayDesc are added only when present.
	 */
	private void getAttributesForTArray(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		String nMax = tTypeNode.getAttributeValue("NMax");
		nMax = getMaxSize(type, nMax);
		attributes.put("NMax", nMax);

		String arrayName = tTypeNode.getChildText("TArrayName");
		if (arrayName != null) {
			attributes.put("ArrayName", arrayName);
		}

		String arrayDesc = tTypeNode.getChildText("TArrayDesc");
		if (arrayDesc != null) {
			attributes.put("ArrayDesc", arrayDesc);
		}

		try {
			Element innerTypeNode = (Element) XPath.selectSingleNode(tTypeNode, "descendant::TArrayElementType/*");
			if (innerTypeNode != null) {
				// "ArrayElement" is the message name that getSignals handles to list the element
				// type, so it links this array to its inner signal.
				attributes.put("InnerSignalName", "ArrayElement");
			} else {
				String msg = "BMMOSTXMLParser: Array Parameter does not have an TArrayElementType node!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("getAttributesForTArray", e);
		}
	}

	/**
	 * Mirrors the array case: NElements is resolved, and InnerSignalName "RecordField" links to
	 * the record mode of getSignals.
	 */
	private void getAttributesForTRecord(Element tTypeNode, String type, TreeMap<String, String> attributes) {
		String nElements = tTypeNode.getAttributeValue("NElements");
		nElements = getMaxSize(type, nElements);
		attributes.put("NElements", nElements);

		String recordName = tTypeNode.getChildText("TRecordName");
		if (recordName != null) {
			attributes.put("RecordName", recordName);
		}

		String recordDesc = tTypeNode.getChildText("TRecordDesc");
		if (recordDesc != null) {
			attributes.put("RecordDesc", recordDesc);
		}

		try {
			Element innerTypeNode = (Element) XPath.selectSingleNode(tTypeNode, "descendant::TRecordField");
			if (innerTypeNode != null) {
				attributes.put("InnerSignalName", "RecordField");
			} else {
				String msg = "BMMOSTXMLParser: Record Parameter does not have an TRecordField node!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("getAttributesForTRecord", e);
		}
	}

	/**
	 * Resolves a size in order: a value that Helper.isNumber accepts is returned as is, then the
	 * catalog TypeDef's TDefSize for the type name, then the type-size document. Example: value
	 * "12" returns "12"; a non-numeric value with a TypeDef whose TDefSize is 32 returns "32".
	 */
	private String getMaxSize(String type, String value) {
		if (Helper.isNumber(value))
			return value;

		String query = "//FunctionCatalog/Definition/TypeDef[TDefName='" + type + "']/TDefSize/text()";

		try {
			XPath xPath = XPath.newInstance(query);
			String definedValue = xPath.valueOf(delegate.getDocument());
			if (definedValue != null && definedValue.length() > 0)
				return definedValue;

			if (delegate.getTypeSizeDocument() != null) {
				String sizeQuery = "//typeSize/type[@name='" + type + "']/@size";
				xPath = XPath.newInstance(sizeQuery);
				String newSize = xPath.valueOf(delegate.getTypeSizeDocument());
				// The type-size result is returned even when empty; "0" is reached only when that
				// document is absent or a query fails.
				return newSize;
			} else {
				String msg = "typeSizeDoc has not been configured!";
				ExamLogger.getLogger(this.getClass()).warn(LogCode.BASE_MODUL_BM, msg);
			}
		} catch (JDOMException e) {
			delegate.getLogger().error("getMaxSize " + type + " - " + value, e);
		}

		// value is not defined
		return "0";
	}

	@Override
	public Map<String, String> getValueDescriptionsForSignal(Element signalNode) {
		// Value descriptions are not extracted for MOST; this always returns an empty map.
		TreeMap<String, String> valueDesciptions = new TreeMap<String, String>();

		return valueDesciptions;
	}
}
