package mpi.aida.config.settings;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class Settings {

	/** LOCAL: each mention on its own; GRAPH: all mentions of a document together. */
	public enum TECHNIQUE {
		LOCAL, GRAPH
	}
}
