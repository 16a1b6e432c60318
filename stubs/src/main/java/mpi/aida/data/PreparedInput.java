package mpi.aida.data;

import java.util.List;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * The mentions that mpi.aida.Preparator found in a document.
 */
public class PreparedInput {

	private final List<ResultMention> mentions;

	public PreparedInput(List<ResultMention> mentions) {
		this.mentions = mentions;
	}

	public List<ResultMention> getMentions() {
		return mentions;
	}
}
