package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class SDClassTOBulkAssembler extends TOBulkAssembler<SDClassTO>
{

	/**
	 * The kind set ELEMENT_REPRESENTING_A_CLASS limits this assembler to class elements. Passing
	 * its own class and the master lets getAsSiblingOf find it later through master.getSibling.
	 */
	public SDClassTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI, TOBulkAssembler<?> master) {
		super(sessionId, hasModelAPI,
				ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS, false, SDClassTOBulkAssembler.class, master);
	}

	/**
	 * Finds or creates an {@link SDClassTOBulkAssembler} sibling for
	 * assembling any IBo01ElementTO that is associated with a
	 * {@link IModelAPI} element that represents a Class or Subclass. If no
	 * master is given or it has no such sibling, a new
	 * {@link SDClassTOBulkAssembler} is created with the given arguments.
	 * 
	 * @param master
	 * @param sessionId
	 *            the current session UUID
	 * @param hasModelAPI
	 *            ()->m() returns the {@link IModelAPI} in use.
	 * @return an {@link SDClassTOBulkAssembler} with bound references to the
	 *         session uuid and model
	 */
	public static SDClassTOBulkAssembler getAsSiblingOf(
			TOBulkAssembler<?> master, String sessionId, HasModelAPI hasModelAPI) {
		// A null master skips the lookup. The method therefore never returns null; it falls back
		// to a new assembler.
		SDClassTOBulkAssembler slave = null == master ? null : master.getSibling(SDClassTOBulkAssembler.class);
		if(null == slave) {
			slave = new SDClassTOBulkAssembler(sessionId, hasModelAPI, master);
		}
		return slave;
	}

	@Override
	public SDClassTO createTO(EClass eClass) {
		// eClass is ignored, so every TO created here is an SDClassTO whatever class was
		// requested.
		return SequenceDiagramMeta.FACTORY.createSDClassTO();
	}

	@Override
	protected Map<Long, IElement> load(Collection<Long> ids) {
		Map<Long, IElement> result = super.load(ids);
		// auch gleich nachladen der notwendigen informationen über
		// visibilities
		AuthModelHolder.getAuthModel().collectVisibilities(ids, null);
		
		return result;
	}
	
	
	@Override
	protected void fillTO(SDClassTO classTO, IFullNameFetcher fullName, IElement element) {
		classTO.setPackageName(getPackageName(element));
		
		List<NameTO> assignedStereotypes = getAssignedStereotypeNames(fullName, element);
		// Stereotypes are appended to the existing list, not replacing it. Filling the same TO
		// twice would list them twice.
		classTO.getAssignedStereotypes().addAll(assignedStereotypes);
		
		fillElementTO(classTO, element.getElementKind(), element);
	}
	
}
