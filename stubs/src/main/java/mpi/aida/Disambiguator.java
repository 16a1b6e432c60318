package mpi.aida;

import java.util.HashMap;
import java.util.Map;

import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * Without a knowledge base each mention names the entity its words spell, as a YAGO id: words
 * joined by '_', characters past ASCII as \\uXXXX ("Zoë Baird" gives "Zo\\u00eb_Baird"). The
 * score grows with the number of words, a longer name being less ambiguous: n / (n + 1).
 */
public class Disambiguator {

	private final PreparedInput input;

	public Disambiguator(PreparedInput input, DisambiguationSettings settings) {
		this.input = input;
	}

	public DisambiguationResults disambiguate() {
		Map<ResultMention, ResultEntity> best = new HashMap<ResultMention, ResultEntity>();
		for (ResultMention mention : input.getMentions()) {
			String[] words = mention.getMention().trim().split("\\s+");
			best.put(mention, new ResultEntity(entityId(words), words.length / (words.length + 1.0)));
		}
		return new DisambiguationResults(input.getMentions(), best);
	}

	private static String entityId(String[] words) {
		StringBuilder id = new StringBuilder();
		for (String word : words) {
			if (id.length() > 0)
				id.append('_');
			for (char c : word.toCharArray()) {
				if (c < 128)
					id.append(c);
				else
					id.append(String.format("\\u%04x", (int) c));
			}
		}
		return id.toString();
	}
}
