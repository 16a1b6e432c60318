package mpi.aida.graph.similarity.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import mpi.aida.graph.similarity.exception.MissingSettingException;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class SimilaritySettings implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String[]> simConfigs;
	private final List<String[]> eeSimConfigs;
	private final double priorWeight;
	private final Map<String, double[]> minMaxs;
	private String identifier;
	private double priorThreshold;

	/**
	 * @param simConfigs {similarity, context, weight} each
	 * @param eeSimConfigs entity-entity similarities, may be null
	 * @param minMaxs {min, max} per "similarity:context", and under "prior" when priorWeight > 0
	 * @throws MissingSettingException when a similarity or the prior has no min/max
	 */
	public SimilaritySettings(List<String[]> simConfigs, List<String[]> eeSimConfigs, double priorWeight,
			Map<String, double[]> minMaxs) throws MissingSettingException {
		for (String[] simConfig : simConfigs) {
			if (!minMaxs.containsKey(simConfig[0] + ":" + simConfig[1]))
				throw new MissingSettingException("No min/max for " + simConfig[0] + ":" + simConfig[1]);
		}
		if (priorWeight > 0 && !minMaxs.containsKey("prior"))
			throw new MissingSettingException("No min/max for prior");
		this.simConfigs = simConfigs;
		this.eeSimConfigs = eeSimConfigs;
		this.priorWeight = priorWeight;
		this.minMaxs = minMaxs;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setPriorThreshold(double priorThreshold) {
		this.priorThreshold = priorThreshold;
	}
}
