package mpi.aida.data;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * The entity chosen for a mention (a YAGO-style id such as "Angela_Merkel") and its score.
 */
public class ResultEntity {

	private final String entity;
	private final double disambiguationScore;

	public ResultEntity(String entity, double disambiguationScore) {
		this.entity = entity;
		this.disambiguationScore = disambiguationScore;
	}

	public String getEntity() {
		return entity;
	}

	public double getDisambiguationScore() {
		return disambiguationScore;
	}
}
