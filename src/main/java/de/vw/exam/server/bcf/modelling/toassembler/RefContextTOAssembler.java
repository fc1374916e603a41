/*
 * Builds a reference-context TO from a resident TO and merges any number of element collections
 * into its single contained-elements pool. Only a static method is offered, and the private
 * constructor prevents instances.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextResidentTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;

import java.util.Collection;

import org.eclipse.emf.common.util.EList;

public class RefContextTOAssembler {

  private RefContextTOAssembler() {}

  public static RefContextTO assemble(RefContextResidentTO residentTO, Collection<Collection<? extends ModelElementTO>> containedElementPool) {

    RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
    refContextTO.setContextResident(residentTO);

    EList<ModelElementTO> pool = refContextTO.getContainedElementsPool();
    // Inner collections are appended whole, in outer iteration order, and an empty outer
    // collection leaves the pool empty.
    for (Collection<? extends ModelElementTO> collection : containedElementPool) {
      pool.addAll(collection);
    }

    return refContextTO;
  }

}
