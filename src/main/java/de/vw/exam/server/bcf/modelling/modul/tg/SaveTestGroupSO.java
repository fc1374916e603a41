package de.vw.exam.server.bcf.modelling.modul.tg;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.data.design.so.tg.TGCalledSO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.so.tg.TgMeta;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.testgroup.TGCalledMainFlowTO;
import de.vw.exam.shared.ws1.testgroup.TGCalledTestGroupTO;
import de.vw.exam.shared.ws1.testgroup.TGExecutionElementTO;
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Business-Logik, um Test-Groups als SOs zu speichern.
 *
 */
public class SaveTestGroupSO extends SaveSOBase<TGTestGroupCTO, TGGroupSO>
{
	/****************************************************************/
	/** Konstruktor */
							public SaveTestGroupSO(
								String sessionId,
								HasChangeModelAPI hasChangeModelAPI)
			{
				// The base class gets the element kind and its singleton for storing the converted
				// SOs.
				super(
					sessionId,
					ElementKind.TEST_GROUP,
					ElementKind.TEST_GROUP.getSingleton(),
					hasChangeModelAPI);
			}

/**
	Konvertiere die Liste der CTOs zu SOs.
*/
	@Override
	protected List<TGGroupSO> convert(
								List<TGTestGroupCTO> testGroups)
		{
			// Liste der Struktur-SOs

			List<TGGroupSO> groupSOs = new ArrayList<TGGroupSO>();

			// Setze Struktur-CTOs zu SO um

			for (TGTestGroupCTO groupCTO : testGroups)
			{
				// One SO per CTO, kept in input order. An empty input list gives an empty result.
				groupSOs.add(
					assembleGroupSO(groupCTO));
			}

			return groupSOs;
		}

/******************************************************************/
/**
	Die eigentliche Umformung eines CTO zu einem SO
*/
	private static TGGroupSO assembleGroupSO(
								TGTestGroupCTO tgCTO)
		{
			// Erzeuge die Haupt SO

			TGGroupSO groupSO =
				TgMeta.FACTORY.createTGGroupSO();
			
			// Copied so that local IDs assigned later do not collide with existing ones.
			groupSO.setNextLocalId(
				tgCTO.getNextLocalId());

			// Arbeite Ausführungsliste ab -- als Sub-DTOs

			List<TGCalledSO> list = groupSO.getCalled();

			// A group calling itself would contain its own container, so calls to this ID are
			// dropped.
			String forbiddenId = tgCTO.getId();

			for (TGExecutionElementTO execElmTO : tgCTO.getExecutionElements())
			{
				// Erzeuge Ausführungselement-DTO, lese Element-ID

				TGCalledSO calledSO = 
					TgMeta.FACTORY.createTGCalledSO();

				// Stays null for execution element types other than test groups and main flows, so
				// those elements are skipped.
				String id = null;

				// Ist es eine Test-Grp?

				if (execElmTO instanceof TGCalledTestGroupTO)
				{
					TGCalledTestGroupTO tg = (TGCalledTestGroupTO) execElmTO;

					id = tg.getTestGroup().getId();

					// TG kann nicht sich selbst (den eigenen Container) enthalten

					if (id.equals(
						forbiddenId))
					{
						// Clearing the id makes the self-call skip the append below.
						id = null;
					}
				}

				// Ist es ein Main-Flow?

				else if (execElmTO instanceof TGCalledMainFlowTO)
				{
					// Hole Main-Flow-Element, lese ID des Main-Flow

					TGCalledMainFlowTO mf = (TGCalledMainFlowTO) execElmTO;

					// Retries are only written for main-flow calls. Test-group calls keep the SO
					// default.
					id = mf.getCalledTO().getId();

					// Lese Retries

					String retries = 
						ExpandedReferencingStringConverter.getDatabaseString(
							mf.getRetries());

					// Schreibe Retries

					calledSO.setRetry(retries);
				}

				// Haben wir ein gültiges Ziel?

				if (id != null)
				{
					// Setze ID

					calledSO.setCalledElementId(
						id);

					// Setze Local-ID

					calledSO.
						setLocalId(
							execElmTO.getLocalId());

					// Setze Commented-Out

					calledSO.
						setCommentedOut(
							execElmTO.
								isCommentedOut());
	
					// Lese Runs
	
					String runs = 
						ExpandedReferencingStringConverter.getDatabaseString(
							execElmTO.
								getRuns());
	
					// Schreibe Runs
	
					calledSO.
						setRuns(
							runs);
	
					// Hänge an die Liste an
	
					list.add(
						calledSO);
				}
			}

			// Only calls with a valid target were added to the list, so it may be shorter than the
			// CTO's execution elements.
			return groupSO;
		}
}
