package mpi.aida.config.settings;

import java.io.Serializable;

/**
 * Stand-in, not the library: part of a plain replacement for the AIDA entity disambiguation
 * (mpi.aida), which no package registry serves and which needs a knowledge base. Only the calls
 * the platform makes.
 */
public class PreparationSettings implements Serializable {

	private static final long serialVersionUID = 1L;
}
