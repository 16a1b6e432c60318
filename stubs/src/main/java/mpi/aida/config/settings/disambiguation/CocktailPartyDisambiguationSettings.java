package mpi.aida.config.settings.disambiguation;

import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.Settings;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * The graph-based (cocktail party) disambiguation.
 */
public class CocktailPartyDisambiguationSettings extends DisambiguationSettings {

	private static final long serialVersionUID = 1L;

	public CocktailPartyDisambiguationSettings() {
		setDisambiguationTechnique(Settings.TECHNIQUE.GRAPH);
	}
}
