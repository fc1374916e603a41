/*
 * Creates and describes the model interface element for one service's client class, and states
 * that it expects no relations. createNewElement creates the element under the given parent, adds
 * the service stereotype and stores the element in the base helper, while getDescription builds
 * the text from the class prototype.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collections;
import java.util.Map;

public class ServiceInterfaceHelper extends ServiceLibElementHelper<XmInterfacePO> {
	private static final String HEADING = "Client Interface for Service ";
	private static final String VERSION = "Version: ";
	
	public ServiceInterfaceHelper(ServiceXmPOManager creator, ClientClassProto classProto) {
		super(creator, classProto, ElementKind.INTERFACE, XmInterfacePO.class);
	}

	@Override
	public void createNewElement(final long parentId) {
		XmInterfacePO iface = creator.createInterface(getName(), parentId, getDescription());
		addServiceStereotype(iface);
		setElement(iface);
	}

	@Override
	protected String getDescription() {
		StringBuilder sb = new StringBuilder();
		// The plain text is laid out as the heading with the name, a blank line, "Service ID: 5",
		// "Version: 1.2", a blank line, and then the service description. It is converted to rich
		// text only at the end.
		sb.append(HEADING).append(proto.getName()).append("\n\n");
		sb.append("Service ID: ").append(proto.getServiceId()).append("\n");
		sb.append(VERSION).append(proto.getMajorVersion()).append(".").append(proto.getMinorVersion());		
		sb.append("\n\n").append(proto.getServiceDescription() + "\n");
		RichTextConverter rc = new RichTextConverter();
		return rc.getRichText (sb.toString());
	}

	@Override
	public Map<Long, RelationKind> getExpectedRelations() {
		// An empty map means this interface expects no relations to other elements.
		return Collections.EMPTY_MAP;
	}
}
