package mpi.aida.data;

import java.util.List;
import java.util.Map;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class DisambiguationResults {

	private final List<ResultMention> mentions;
	private final Map<ResultMention, ResultEntity> bestEntities;

	public DisambiguationResults(List<ResultMention> mentions, Map<ResultMention, ResultEntity> bestEntities) {
		this.mentions = mentions;
		this.bestEntities = bestEntities;
	}

	public List<ResultMention> getResultMentions() {
		return mentions;
	}

	public ResultEntity getBestEntity(ResultMention mention) {
		return bestEntities.get(mention);
	}
}
