package mpi.aida;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.aida.config.settings.PreparationSettings;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultMention;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 * Mentions are runs of capitalised words ("Angela Merkel", "Berlin"); a single capitalised word
 * that opens a sentence ("The", "He") is taken for an ordinary word and left out.
 */
public class Preparator {

	private static final Pattern NAME = Pattern.compile("(?<![\\p{L}\\p{Nd}])\\p{Lu}[\\p{L}\\p{Nd}'-]*(?:[ \\t]+\\p{Lu}[\\p{L}\\p{Nd}'-]*)*");

	public PreparedInput prepare(String docId, String text, PreparationSettings settings) {
		List<ResultMention> mentions = new ArrayList<ResultMention>();
		Matcher m = NAME.matcher(text);
		while (m.find()) {
			boolean oneWord = !m.group().contains(" ") && !m.group().contains("\t");
			if (oneWord && opensSentence(text, m.start()))
				continue;
			mentions.add(new ResultMention(docId, m.group(), m.start(), m.end() - m.start()));
		}
		return new PreparedInput(mentions);
	}

	private static boolean opensSentence(String text, int start) {
		int i = start - 1;
		while (i >= 0 && text.charAt(i) != '\n' && Character.isWhitespace(text.charAt(i)))
			i--;
		return i < 0 || ".!?:\"\n".indexOf(text.charAt(i)) >= 0;
	}
}
