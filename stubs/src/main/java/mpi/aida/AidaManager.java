package mpi.aida;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javatools.parsers.Char;
import mpi.aida.data.ResultEntity;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class AidaManager {

	private static final String WIKIPEDIA = "http://en.wikipedia.org/wiki/";

	/** The English Wikipedia page of a YAGO entity id ("Zo\\u00eb_Baird" gives .../wiki/Zo%C3%AB_Baird). */
	public static String getWikipediaUrl(ResultEntity entity) {
		try {
			return WIKIPEDIA + URLEncoder.encode(Char.decodeBackslash(entity.getEntity()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
