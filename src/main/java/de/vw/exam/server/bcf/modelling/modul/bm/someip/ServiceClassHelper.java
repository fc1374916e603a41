package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an implementation class for a {@link ClientClassProto} object, which
 * implements a given interface.
 *
 */
public class ServiceClassHelper extends ServiceLibElementHelper<XmElementVersionPO> {

	private static final String DESC = "Implementation of the interface ";
	private Long ifaceId;

	public ServiceClassHelper(ServiceXmPOManager creator, ClientClassProto proto, Long ifaceId) {
		super(creator, proto, ElementKind.IMPLEMENTATION_CLASS, XmElementVersionPO.class);
		this.ifaceId = ifaceId;
	}

	/**
	 * Creates the target implementation class and adds the service stereotype.
	 */
	@Override
	public void createNewElement(long parentId) {
		XmElementVersionPO classPO = creator.createImplementationClass(getName(), parentId, getDescription());
		addServiceStereotype (classPO);
		setElement(classPO);
	}

	@Override
	public Map<Long, RelationKind> getExpectedRelations() {
		Map<Long, RelationKind> relations = new HashMap<Long, RelationKind>();
		// Exactly one relation is expected: an interface implementation pointing to the interface
		// ID given at construction.
		relations.put(ifaceId, RelationKind.INTERFACE_IMPLEMENTATION);
		return relations;
	}
	
	/**
	 * Builds up the description from the machine-readable parts as rich text.
	 * @return description
	 */
	@Override
	protected String getDescription() {
		StringBuilder sb = new StringBuilder();
		// For a name "Foo" and service ID 42, the text is "Implementation of the interface
		// Foo\nService ID: 42\n" before the rich-text conversion.
		sb.append(DESC).append(getName()).append("\n");
		sb.append ("Service ID: ").append(proto.getServiceId()).append("\n");
		RichTextConverter rc = new RichTextConverter();
		return rc.getRichText(sb.toString());
	}
}
