/*
 * Reads one service interface deployment together with the interface it refers to, and fills two
 * results side by side. One is a ServiceSerial in the field serial, with ids, transport, event
 * groups and data type entries for serialization. The other is a ClientClassProto with operations,
 * arguments and call examples. buildStructure creates serial before any helper runs, because the
 * add and describe helpers all write into it. Type references go through describeType, which
 * caches texts in typesByPath and collects enumerations in enums. Unresolvable references and
 * unreadable numbers are logged and skipped or replaced by 0 rather than stopping the build.
 */
package de.vw.exam.shared.common.someip;

import de.vw.exam.shared.common.bm.ParserLogger;
import de.vw.exam.shared.common.someip.SomeIPParser.ArxmlUtil;
import de.vw.exam.shared.common.someip.exammodel.ArgumentProto;
import de.vw.exam.shared.common.someip.exammodel.AttributeProto;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.common.someip.exammodel.EnumLiteralProto;
import de.vw.exam.shared.common.someip.exammodel.EnumProto;
import de.vw.exam.shared.common.someip.exammodel.ImplInitProto;
import de.vw.exam.shared.common.someip.exammodel.ImplMethodProto;
import de.vw.exam.shared.common.someip.exammodel.ImplSubscriptionProto;
import de.vw.exam.shared.common.someip.exammodel.ImplWithoutDataProto;
import de.vw.exam.shared.common.someip.exammodel.OpDeclarationProto;
import de.vw.exam.shared.common.someip.exammodel.OpImplementationProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.someip.exammodel.ServiceStructure;
import de.vw.exam.shared.common.someip.serialization.EventSerial;
import de.vw.exam.shared.common.someip.serialization.MethodElemSerial;
import de.vw.exam.shared.common.someip.serialization.MethodSerial;
import de.vw.exam.shared.common.someip.serialization.ServiceSerial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds the client class of one SOME/IP service from its deployment
 * (SOMEIP-SERVICE-INTERFACE-DEPLOYMENT) and its service interface: init, getServiceInformation,
 * one operation per method, a getter and setter per field, subscribe and unsubscribe per event
 * and field notifier, waitUntilEvent, getRecentEvents and deinit; plus the enumeration of its
 * events and the enumeration data types it uses.
 */
public class ServiceStructureBuilder {

	/**
	 * Arguments whose direction starts with IN, so both IN and INOUT, are inputs, while OUT is
	 * compared exactly.
	 */
	private static final String IN = "IN";

	private static final String OUT = "OUT";

	/**
	 * Resolves reference paths to elements, giving null for unknown ones, and supplies TLV ids.
	 */
	private final SomeIPParser model;

	/**
	 * Also the place where event groups are searched for every event and notifier.
	 */
	private final Element deployment;

	private final ParserLogger logger;

	/** Data type texts by the path of the type, see {@link DataTypeHelper}. */
	private final Map<String, String> typesByPath = new HashMap<String, String>();

	/** Enumeration data types by name. */
	private final Map<String, EnumProto> enums = new LinkedHashMap<String, EnumProto>();

	/**
	 * Created anew by every buildStructure call; the helpers below write into it and need that
	 * call to have started.
	 */
	private ServiceSerial serial;

	/**
	 * @param model
	 *            the read service description
	 * @param deployment
	 *            the SOMEIP-SERVICE-INTERFACE-DEPLOYMENT of the service
	 * @param logger
	 *            receives problems of the description
	 */
	public ServiceStructureBuilder(SomeIPParser model, Element deployment, ParserLogger logger) {
		this.model = model;
		this.deployment = deployment;
		this.logger = logger;
	}

	/**
	 * @return the client class, events and enumeration data types of the service
	 */
	public ServiceStructure buildStructure() {
		// Both caches are cleared because a cached type text skips putDatatype; a second call
		// would otherwise leave the new serial without those data type entries.
		typesByPath.clear();
		enums.clear();
		String interfacePath = ArxmlUtil.childText(deployment, "SERVICE-INTERFACE-REF");
		Element serviceInterface = model.resolve(interfacePath);
		String name = ArxmlUtil.childText(serviceInterface, "SHORT-NAME");
		int serviceId = number(ArxmlUtil.childText(deployment, "SERVICE-INTERFACE-ID"), "SERVICE-INTERFACE-ID of " + name);
		Element version = ArxmlUtil.child(deployment, "SERVICE-INTERFACE-VERSION");
		// The version comes from the deployment's SERVICE-INTERFACE-VERSION when present,
		// otherwise from MAJOR-VERSION and MINOR-VERSION of the interface itself.
		Element versionHolder = version != null ? version : serviceInterface;
		int major = number(ArxmlUtil.childText(versionHolder, "MAJOR-VERSION"), "MAJOR-VERSION of " + name);
		int minor = number(ArxmlUtil.childText(versionHolder, "MINOR-VERSION"), "MINOR-VERSION of " + name);

		serial = new ServiceSerial(name, interfacePath, serviceId, major, minor);
		ClientClassProto client = new ClientClassProto(name, interfacePath,
				ArxmlUtil.description(serviceInterface, "DESC"), serviceId, major, minor);
		// Its literals are added by addEvent and addField, one per event and per field notifier.
		EnumProto events = new EnumProto(name + "Events");

		List<OperationProto> methods = new ArrayList<OperationProto>();
		// The order of the three loops decides operation order: plain methods come before field
		// getters and setters, and events come before notifiers in the subscription list.
		for (Element methodDeployment : ArxmlUtil.children(deployment, "METHOD-DEPLOYMENTS")) {
			addMethod(methods, methodDeployment);
		}
		List<EventSerial> subscribable = new ArrayList<EventSerial>();
		for (Element eventDeployment : ArxmlUtil.children(deployment, "EVENT-DEPLOYMENTS")) {
			addEvent(subscribable, events, eventDeployment);
		}
		for (Element fieldDeployment : ArxmlUtil.children(deployment, "FIELD-DEPLOYMENTS")) {
			addField(methods, subscribable, events, fieldDeployment);
		}

		// Resulting order: init, getServiceInformation, methods, getters and setters, a subscribe
		// and unsubscribe pair per event, waitUntilEvent, getRecentEvents, deinit.
		client.addOperation(createInit());
		client.addOperation(createServiceInformation());
		for (OperationProto method : methods) {
			client.addOperation(method);
		}
		for (EventSerial event : subscribable) {
			// The subscription name uses the text after the last "/" of the event's full name.
			String eventName = lastSegment(event.getFullname());
			client.addOperation(createSubscription(event, eventName, true));
			client.addOperation(createSubscription(event, eventName, false));
		}
		client.addOperation(createWaitUntilEvent());
		client.addOperation(createGetRecentEvents());
		client.addOperation(operation("deinit", new ImplWithoutDataProto(),
				"Closes the transporters and the service discovery client of the service.", ""));

		// Attributes carry only a type key: "a" any, "d" dictionary, "t" tuple for the targets.
		client.addAttribute(new AttributeProto("ServiceConfiguration", "a"));
		client.addAttribute(new AttributeProto("AdditionalSettings", "d"));
		client.addAttribute(new AttributeProto("SDClient", "a"));
		client.addAttribute(new AttributeProto("UDPTransporter", "a"));
		client.addAttribute(new AttributeProto("TCPTransporter", "a"));
		client.addAttribute(new AttributeProto("SDTarget", "t"));
		client.addAttribute(new AttributeProto("UDPTarget", "t"));
		client.addAttribute(new AttributeProto("EventTransporters", "d"));

		// The enumeration data types are listed in the order they were first met while describing
		// types.
		return new ServiceStructure(client, events, new ArrayList<EnumProto>(enums.values()));
	}

	/**
	 * Adds one operation and one serial entry per method deployment. INOUT arguments appear both
	 * as input and as output. A fire-and-forget method keeps its outputs in the serial but not in
	 * the operation.
	 */
	private void addMethod(List<OperationProto> methods, Element methodDeployment) {
		String methodPath = ArxmlUtil.childText(methodDeployment, "METHOD-REF");
		Element method = model.resolve(methodPath);
		// An unresolved method is logged and left out entirely, with no serial entry and no
		// operation.
		if (method == null) {
			logger.error("Method deployment " + ArxmlUtil.childText(methodDeployment, "SHORT-NAME")
					+ " refers to the unknown method " + methodPath);
			return;
		}
		String name = ArxmlUtil.childText(method, "SHORT-NAME");
		// Compared case-insensitively; a missing element counts as false.
		boolean fireForget = "true".equalsIgnoreCase(ArxmlUtil.childText(method, "FIRE-AND-FORGET"));
		MethodSerial methodSerial = new MethodSerial(
				number(ArxmlUtil.childText(methodDeployment, "METHOD-ID"), "METHOD-ID of " + name), methodPath,
				fireForget, isUdp(methodDeployment));
		List<ArgumentProto> inArgs = new ArrayList<ArgumentProto>();
		List<ArgumentProto> outArgs = new ArrayList<ArgumentProto>();
		for (Element argument : ArxmlUtil.children(method, "ARGUMENTS")) {
			String argName = ArxmlUtil.childText(argument, "SHORT-NAME");
			String type = describeType(ArxmlUtil.childText(argument, "TYPE-TREF"));
			// The TLV id is looked up under the method path plus "/" and the argument name.
			MethodElemSerial element = new MethodElemSerial(argName, type, model.getTlvId(methodPath + "/" + argName));
			String direction = ArxmlUtil.childText(argument, "DIRECTION");
			String description = ArxmlUtil.description(argument, "DESC");
			String examType = DataTypeHelper.convertToEXAMType(type);
			// A missing direction counts as input; for an argument "speed" with direction INOUT,
			// both this branch and the next one run.
			if (direction == null || direction.startsWith(IN)) {
				methodSerial.getInput().add(element);
				inArgs.add(new ArgumentProto(argName, examType, true, null, description));
			}
			if (OUT.equals(direction) || "INOUT".equals(direction)) {
				methodSerial.getOutput().add(element);
				if (!fireForget) {
					outArgs.add(new ArgumentProto(argName, examType, false, null, description));
				}
			}
		}
		// Keyed by short name, so a second method with the same name replaces the serial entry
		// while both operations stay in the list.
		serial.getMethods().put(name, methodSerial);
		methods.add(operation(name, new ImplMethodProto(methodSerial, null), ArxmlUtil.description(method, "DESC"),
				ArxmlUtil.description(method, "INTRODUCTION"), callArguments(inArgs, outArgs, fireForget)));
	}

	/**
	 * Registers an event in the serial, the events enumeration and the subscription list; an
	 * unresolved event is logged and skipped.
	 */
	private void addEvent(List<EventSerial> subscribable, EnumProto events, Element eventDeployment) {
		String eventPath = ArxmlUtil.childText(eventDeployment, "EVENT-REF");
		Element event = model.resolve(eventPath);
		if (event == null) {
			logger.error("Event deployment " + ArxmlUtil.childText(eventDeployment, "SHORT-NAME")
					+ " refers to the unknown event " + eventPath);
			return;
		}
		String name = ArxmlUtil.childText(event, "SHORT-NAME");
		String type = describeType(ArxmlUtil.childText(event, "TYPE-TREF"));
		EventSerial eventSerial = new EventSerial(
				number(ArxmlUtil.childText(eventDeployment, "EVENT-ID"), "EVENT-ID of " + name), eventPath,
				isUdp(eventDeployment), new MethodElemSerial(name, type, null));
		// Group refs may name either the event or its deployment, so both paths are matched.
		addEventGroups(eventSerial, eventPath, getPath(eventDeployment));
		serial.getEvents().put(name, eventSerial);
		// The literal's value is the event id, so the enumeration supplies the ids that
		// waitUntilEvent and getRecentEvents take.
		events.getLiterals().add(new EnumLiteralProto(name, eventSerial.getEventId(), ArxmlUtil.description(event, "DESC")));
		subscribable.add(eventSerial);
	}

	/**
	 * A field gives a getter ("get" + name) and a setter ("set" + name) as far as it has them, and
	 * an event ("<name>Notifier") for its notifier, registered by the getter and setter.
	 */
	private void addField(List<OperationProto> methods, List<EventSerial> subscribable, EnumProto events,
			Element fieldDeployment) {
		String fieldPath = ArxmlUtil.childText(fieldDeployment, "FIELD-REF");
		Element field = model.resolve(fieldPath);
		if (field == null) {
			logger.error("Field deployment " + ArxmlUtil.childText(fieldDeployment, "SHORT-NAME")
					+ " refers to the unknown field " + fieldPath);
			return;
		}
		String name = ArxmlUtil.childText(field, "SHORT-NAME");
		String type = describeType(ArxmlUtil.childText(field, "TYPE-TREF"));
		String examType = DataTypeHelper.convertToEXAMType(type);
		String description = ArxmlUtil.description(field, "DESC");

		// Stays null when the field has no NOTIFIER; the getter and setter receive it either way.
		EventSerial notifier = null;
		Element notifierDeployment = ArxmlUtil.child(fieldDeployment, "NOTIFIER");
		if (notifierDeployment != null) {
			// For a field "Speed" this gives "SpeedNotifier", and below "getSpeed" and "setSpeed".
			String eventName = name + "Notifier";
			notifier = new EventSerial(number(ArxmlUtil.childText(notifierDeployment, "EVENT-ID"), "EVENT-ID of " + eventName),
					fieldPath + "/" + eventName, isUdp(notifierDeployment), new MethodElemSerial(name, type, null));
			addEventGroups(notifier, fieldPath, getPath(notifierDeployment));
			serial.getEvents().put(eventName, notifier);
			events.getLiterals().add(new EnumLiteralProto(eventName, notifier.getEventId(), "Notifies changes of " + name + ". " + description));
			subscribable.add(notifier);
		}
		Element getter = ArxmlUtil.child(fieldDeployment, "GET");
		if (getter != null) {
			String getterName = "get" + capitalize(name);
			MethodSerial methodSerial = new MethodSerial(number(ArxmlUtil.childText(getter, "METHOD-ID"), "METHOD-ID of " + getterName),
					fieldPath + "/" + getterName, false, isUdp(getter));
			// The getter sends nothing and reads back one value named after the field.
			methodSerial.getOutput().add(new MethodElemSerial(name, type, null));
			serial.getMethods().put(getterName, methodSerial);
			List<ArgumentProto> outArgs = new ArrayList<ArgumentProto>();
			outArgs.add(new ArgumentProto(name, examType, false, null, description));
			methods.add(operation(getterName, new ImplMethodProto(methodSerial, notifier), "Reads the field " + name + ". " + description,
					"", callArguments(new ArrayList<ArgumentProto>(), outArgs, false)));
		}
		Element setter = ArxmlUtil.child(fieldDeployment, "SET");
		if (setter != null) {
			String setterName = "set" + capitalize(name);
			MethodSerial methodSerial = new MethodSerial(number(ArxmlUtil.childText(setter, "METHOD-ID"), "METHOD-ID of " + setterName),
					fieldPath + "/" + setterName, false, isUdp(setter));
			// The setter sends the value and expects it back, hence one input and one identical
			// output.
			methodSerial.getInput().add(new MethodElemSerial(name, type, null));
			methodSerial.getOutput().add(new MethodElemSerial(name, type, null));
			serial.getMethods().put(setterName, methodSerial);
			List<ArgumentProto> inArgs = new ArrayList<ArgumentProto>();
			inArgs.add(new ArgumentProto(name, examType, true, null, description));
			methods.add(operation(setterName, new ImplMethodProto(methodSerial, notifier), "Writes the field " + name + ". " + description,
					"The service answers with the value it has set.", callArguments(inArgs, new ArrayList<ArgumentProto>(), false)));
		}
	}

	/**
	 * The event groups (SOMEIP-EVENT-GROUP) whose EVENT-REFS name the event or its deployment.
	 */
	private void addEventGroups(EventSerial event, String eventPath, String deploymentPath) {
		// Every event group of the deployment is scanned, so an event listed in several groups
		// collects all their ids, with one add per matching ref.
		for (Element group : ArxmlUtil.children(deployment, "EVENT-GROUPS")) {
			for (Element ref : ArxmlUtil.children(group, "EVENT-REFS")) {
				String target = ref.getTextTrim();
				if (target.equals(eventPath) || target.equals(deploymentPath)) {
					// A group without a numeric EVENT-GROUP-ID contributes nothing, and no log
					// entry is written.
					Integer groupId = ArxmlUtil.toInteger(ArxmlUtil.childText(group, "EVENT-GROUP-ID"));
					if (groupId != null) {
						event.getEventGroupIds().add(groupId);
					}
				}
			}
		}
	}

	/**
	 * Inputs first; a method with a response also gets iAsync as last input, its outputs and
	 * sErrorMessage.
	 */
	private static List<ArgumentProto> callArguments(List<ArgumentProto> inArgs, List<ArgumentProto> outArgs,
			boolean fireForget) {
		// A copy, so the caller's input list is not changed.
		List<ArgumentProto> arguments = new ArrayList<ArgumentProto>(inArgs);
		if (!fireForget) {
			// Example: inputs Speed and outputs Result give Speed, Async, Result, ErrorMessage;
			// for fire-and-forget only Speed remains.
			arguments.add(new ArgumentProto("Async", "i", true, "0",
					"1 to return at once without waiting for the response, 0 to wait."));
			arguments.addAll(outArgs);
			arguments.add(new ArgumentProto("ErrorMessage", "s", false, null,
					"The error reported with the response, empty if none."));
		}
		return arguments;
	}

	/**
	 * Builds init with the service configuration as its only input; it shares the current serial
	 * through ImplInitProto.
	 */
	private OperationProto createInit() {
		List<ArgumentProto> arguments = new ArrayList<ArgumentProto>();
		arguments.add(new ArgumentProto("ServiceConfiguration", "a", true, null,
				"The configuration of the service: addresses, ports and additional settings."));
		return operation("init", new ImplInitProto(serial),
				"Prepares the client: takes the service configuration, creates the transporters and the service discovery client and loads the serialization configuration of the service.",
				"", arguments);
	}

	/**
	 * Uses the same implementation kind and serial as init, with four outputs and no input.
	 */
	private OperationProto createServiceInformation() {
		List<ArgumentProto> arguments = new ArrayList<ArgumentProto>();
		arguments.add(new ArgumentProto("ServiceId", "i", false, null, "The SOME/IP service id."));
		arguments.add(new ArgumentProto("MajorVersion", "i", false, null, "The major interface version."));
		arguments.add(new ArgumentProto("MinorVersion", "i", false, null, "The minor interface version."));
		arguments.add(new ArgumentProto("SerialData", "d", false, null, "The serialization configuration."));
		return operation("getServiceInformation", new ImplInitProto(serial),
				"Returns the ids, the versions and the serialization configuration of the service.", "", arguments);
	}

	/**
	 * Takes no arguments; for the event "SpeedNotifier" it gives subscribeSpeedNotifier or
	 * unsubscribeSpeedNotifier.
	 */
	private OperationProto createSubscription(EventSerial event, String eventName, boolean subscribe) {
		String name = (subscribe ? "subscribe" : "unsubscribe") + capitalize(eventName);
		String description = (subscribe ? "Subscribes to the event " : "Ends the subscription of the event ") + eventName
				+ " (event id " + event.getEventId() + ").";
		return operation(name, new ImplSubscriptionProto(event, subscribe), description, "");
	}

	/**
	 * Builds waitUntilEvent with the event id and an optional timeout as inputs and the event data
	 * as output.
	 */
	private OperationProto createWaitUntilEvent() {
		List<ArgumentProto> arguments = new ArrayList<ArgumentProto>();
		arguments.add(new ArgumentProto("EventID", "i", true, null, "The id of the event."));
		arguments.add(new ArgumentProto("Timeout", "f", true, "10", "Seconds to wait at most."));
		arguments.add(new ArgumentProto("Event", "d", false, null, "The data of the event."));
		return operation("waitUntilEvent", new ImplWithoutDataProto(), "Waits until the event arrives and returns its data.",
				"The event must have been subscribed before.", arguments);
	}

	/**
	 * Builds getRecentEvents with the event id as input and the list of received data as output.
	 */
	private OperationProto createGetRecentEvents() {
		List<ArgumentProto> arguments = new ArrayList<ArgumentProto>();
		arguments.add(new ArgumentProto("EventID", "i", true, null, "The id of the event."));
		arguments.add(new ArgumentProto("Events", "l", false, null, "The data of the received events."));
		return operation("getRecentEvents", new ImplWithoutDataProto(), "Returns the data of the events received since the last call.",
				"The event must have been subscribed before.", arguments);
	}

	/**
	 * Shorthand for operations without arguments, whose example is a bare call such as "deinit()".
	 */
	private static OperationProto operation(String name, OpImplementationProto impl, String description, String details) {
		return operation(name, impl, description, details, new ArrayList<ArgumentProto>());
	}

	/**
	 * The example shows the call with its arguments, e.g. "iSpeed, sErrorMessage =
	 * getSpeed(iAsync)".
	 */
	private static OperationProto operation(String name, OpImplementationProto impl, String description, String details,
			List<ArgumentProto> arguments) {
		List<String> ins = new ArrayList<String>();
		List<String> outs = new ArrayList<String>();
		// Inputs and outputs are split by direction, keep their order and are listed by typed
		// name.
		for (ArgumentProto argument : arguments) {
			(argument.isInArg() ? ins : outs).add(argument.getTypedName());
		}
		// The operation name also passes the keyword check, so a method named "import" is shown as
		// "import_(...)".
		String call = NameUtil.makePythonConformant(name, true) + "(" + String.join(", ", ins) + ")";
		// Without outputs the example is just the call.
		String example = outs.isEmpty() ? call : String.join(", ", outs) + " = " + call;
		OperationProto operation = new OperationProto(name, impl, new OpDeclarationProto(description, details, example));
		operation.getArguments().addAll(arguments);
		return operation;
	}

	/**
	 * Describes a data type as text (see {@link DataTypeHelper}); structures, containers and
	 * enumerations are entered in the serialization configuration, enumerations also as enumeration
	 * data types. A type outside the read files is taken by the last segment of its path.
	 */
	private String describeType(String typePath) {
		// A missing reference gives "variant unknown" and is not cached.
		if (typePath == null) {
			return "variant unknown";
		}
		// A cache hit skips resolving and also skips putDatatype, since the entry was written on
		// the first visit.
		String known = typesByPath.get(typePath);
		if (known != null) {
			return known;
		}
		Element type = model.resolve(typePath);
		String name = lastSegment(typePath);
		// A type outside the read files gets no data type entry; "/X/uint8_t" gives "uint8" and
		// "/X/Speed" gives "variant Speed".
		if (type == null) {
			String primitive = DataTypeHelper.normalizePrimitive(name);
			String text = primitive != null ? primitive : "variant " + name;
			typesByPath.put(typePath, text);
			return text;
		}
		// a recursive type refers to itself by name
		typesByPath.put(typePath, "struct " + name);
		// While this runs, a self-reference gets the placeholder even if the type turns out not to
		// be a structure; the final text then replaces it.
		String text = describeType(type, name);
		typesByPath.put(typePath, text);
		return text;
	}

	/**
	 * Chooses the text by the type's category after first checking for an enumeration. Structures,
	 * vectors, arrays, variants and enumerations also get a serial data type entry under the short
	 * name, so two types sharing a short name overwrite each other there.
	 */
	private String describeType(Element type, String name) {
		String category = ArxmlUtil.childText(type, "CATEGORY");
		Element compuMethod = model.resolve(textOf(ArxmlUtil.descendant(type, "COMPU-METHOD-REF")));
		// A TEXTTABLE compu method makes the type an enumeration whatever its category says.
		if (compuMethod != null && "TEXTTABLE".equals(ArxmlUtil.childText(compuMethod, "CATEGORY"))) {
			return describeEnum(type, name, compuMethod);
		}
		// A VALUE type whose name is no primitive, such as "Speed", goes on through the checks
		// below. Without template arguments or sub-elements it ends as "variant Speed" with no
		// alternatives.
		if (category == null || "VALUE".equals(category) || "FIXED_LENGTH".equals(category)) {
			String primitive = DataTypeHelper.normalizePrimitive(name);
			if (primitive != null) {
				return primitive;
			}
		}
		if ("STRING".equals(category)) {
			return "string";
		}
		if ("TYPE_REFERENCE".equals(category)) {
			// An alias takes the text of its target and adds no entry under its own name.
			return describeType(textOf(ArxmlUtil.descendant(type, "TYPE-REFERENCE-REF")));
		}
		if ("STRUCTURE".equals(category)) {
			List<Object> members = new ArrayList<Object>();
			// Members are [name, text] pairs in declaration order; nested types are described, and
			// their entries written, before this structure's entry.
			for (Element member : ArxmlUtil.children(type, "SUB-ELEMENTS")) {
				members.add(new Object[] { ArxmlUtil.childText(member, "SHORT-NAME"),
						describeType(textOf(ArxmlUtil.descendant(member, "TYPE-REFERENCE-REF"))) });
			}
			putDatatype(name, "struct", "members", members);
			return "struct " + name;
		}
		List<String> arguments = templateArguments(type);
		if ("VECTOR".equals(category) || "ARRAY".equals(category)) {
			// Without a template argument or sub-element, the element is "variant unknown".
			String element = arguments.isEmpty() ? "variant unknown" : arguments.get(0);
			String text = ("VECTOR".equals(category) ? "vector<" : "array<") + element + ">";
			Map<String, Object> properties = putDatatype(name, category.toLowerCase(), "element", element);
			// The size is stored only when ARRAY-SIZE is a number.
			Integer size = ArxmlUtil.toInteger(ArxmlUtil.childText(type, "ARRAY-SIZE"));
			if (size != null) {
				properties.put("size", size);
			}
			return text;
		}
		// A map needs at least two arguments and gets no data type entry; with fewer it falls
		// through to a variant.
		if ("ASSOCIATIVE_MAP".equals(category) && arguments.size() >= 2) {
			return "map<" + arguments.get(0) + "," + arguments.get(1) + ">";
		}
		putDatatype(name, "variant", "alternatives", new ArrayList<Object>(arguments));
		return "variant " + name;
	}

	/**
	 * Collects the literals from the COMPU-SCALES of the TEXTTABLE, registers the enumeration in
	 * enums, and writes an "enum" data type with value-to-text literals and the base type.
	 */
	private String describeEnum(Element type, String name, Element compuMethod) {
		EnumProto enumProto = new EnumProto(name);
		Map<Object, Object> literals = new LinkedHashMap<Object, Object>();
		Element scales = ArxmlUtil.descendant(compuMethod, "COMPU-SCALES");
		if (scales != null) {
			for (Object child : scales.getChildren()) {
				Element scale = (Element) child;
				Integer value = ArxmlUtil.toInteger(ArxmlUtil.childText(scale, "LOWER-LIMIT"));
				String literal = textOf(ArxmlUtil.descendant(scale, "VT"));
				// A scale missing its lower limit or its text is logged and skipped, while the
				// other scales still count.
				if (value == null || literal == null) {
					logger.error("Enumeration " + name + " has a COMPU-SCALE without LOWER-LIMIT or VT, it is left out.");
					continue;
				}
				enumProto.getLiterals().add(new EnumLiteralProto(literal, value, ArxmlUtil.description(scale, "DESC")));
				// Keyed by value: a later scale with the same value replaces the text here, while
				// enumProto keeps both literals.
				literals.put(value, literal);
			}
		}
		// A second enumeration with the same name replaces this one but keeps the first position
		// in the LinkedHashMap.
		enums.put(name, enumProto);
		String base = null;
		String baseRef = textOf(ArxmlUtil.descendant(type, "TYPE-REFERENCE-REF"));
		if (baseRef != null) {
			base = describeType(baseRef);
		} else {
			// Without a base reference, the base comes from the enumeration's own name and stays
			// null unless that name is a primitive.
			base = DataTypeHelper.normalizePrimitive(name);
		}
		Map<String, Object> properties = putDatatype(name, "enum", "literals", literals);
		properties.put("base", base);
		return "enum " + name;
	}

	/**
	 * Describes each template argument in order; a type without TEMPLATE-ARGUMENTS uses the types
	 * of its SUB-ELEMENTS instead.
	 */
	private List<String> templateArguments(Element type) {
		List<String> arguments = new ArrayList<String>();
		for (Element argument : ArxmlUtil.children(type, "TEMPLATE-ARGUMENTS")) {
			arguments.add(describeType(textOf(ArxmlUtil.descendant(argument, "TEMPLATE-TYPE-REF"))));
		}
		if (arguments.isEmpty()) {
			for (Element element : ArxmlUtil.children(type, "SUB-ELEMENTS")) {
				arguments.add(describeType(textOf(ArxmlUtil.descendant(element, "TYPE-REFERENCE-REF"))));
			}
		}
		return arguments;
	}

	/**
	 * Stores a fresh property map under the name with category first. The returned map is the
	 * stored one, so callers can add "size" or "base" afterwards.
	 */
	private Map<String, Object> putDatatype(String name, String category, String key, Object value) {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("category", category);
		properties.put(key, value);
		serial.getDatatypes().put(name, properties);
		return properties;
	}

	/**
	 * Parses an id or version; a missing or non-numeric text is logged and 0 is used so the build
	 * goes on.
	 */
	private int number(String text, String what) {
		Integer value = ArxmlUtil.toInteger(text);
		if (value == null) {
			logger.error("The " + what + " is missing or no number: " + text);
			return 0;
		}
		return value;
	}

	/**
	 * True only for TRANSPORT-PROTOCOL "UDP" in any letter case; a missing element gives false.
	 */
	private static boolean isUdp(Element deploymentPart) {
		return "UDP".equalsIgnoreCase(ArxmlUtil.childText(deploymentPart, "TRANSPORT-PROTOCOL"));
	}

	/**
	 * Walks up the parents and prepends each SHORT-NAME, skipping elements without one. A package
	 * P holding deployment D holding event deployment E gives "/P/D/E", the path compared against
	 * EVENT-REFS.
	 */
	private String getPath(Element element) {
		StringBuilder path = new StringBuilder();
		for (Element current = element; current != null; current = current.getParentElement()) {
			String shortName = ArxmlUtil.childText(current, "SHORT-NAME");
			if (shortName != null) {
				path.insert(0, "/" + shortName);
			}
		}
		return path.toString();
	}

	/**
	 * Null-tolerant wrapper around getTextTrim, so absent optional elements give null.
	 */
	private static String textOf(Element element) {
		return element == null ? null : element.getTextTrim();
	}

	/**
	 * "/A/B/Speed" gives "Speed"; a text without "/" is returned whole, since lastIndexOf gives
	 * -1.
	 */
	private static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Upper-cases only the first character; an empty name is returned as is.
	 */
	private static String capitalize(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
