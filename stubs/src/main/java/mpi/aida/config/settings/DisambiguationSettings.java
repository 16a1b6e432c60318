package mpi.aida.config.settings;

import java.io.Serializable;

import mpi.aida.graph.similarity.util.SimilaritySettings;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class DisambiguationSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private Settings.TECHNIQUE disambiguationTechnique;
	private SimilaritySettings similaritySettings;
	private boolean includeNullAsEntityCandidate;
	private int entitiesPerMentionConstraint;
	private double maxEntityRank;

	public void setDisambiguationTechnique(Settings.TECHNIQUE disambiguationTechnique) {
		this.disambiguationTechnique = disambiguationTechnique;
	}

	public void setSimilaritySettings(SimilaritySettings similaritySettings) {
		this.similaritySettings = similaritySettings;
	}

	public void setIncludeNullAsEntityCandidate(boolean includeNullAsEntityCandidate) {
		this.includeNullAsEntityCandidate = includeNullAsEntityCandidate;
	}

	public void setEntitiesPerMentionConstraint(int entitiesPerMentionConstraint) {
		this.entitiesPerMentionConstraint = entitiesPerMentionConstraint;
	}

	public void setMaxEntityRank(double maxEntityRank) {
		this.maxEntityRank = maxEntityRank;
	}
}
