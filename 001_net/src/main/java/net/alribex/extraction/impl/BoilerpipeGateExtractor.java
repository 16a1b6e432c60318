package net.alribex.extraction.impl;

import net.alribex.extraction.GateExtractor;

import org.apache.hadoop.conf.Configuration;

/**
 * Sets the analyzer name so the GATE extractor runs the content-language-boilerplate application.
 */
public class BoilerpipeGateExtractor extends GateExtractor {
	public static final String appName = "content-language-boilerplate";
	
	public static void setGateApplicationPath(Configuration config, String resourceDir) {
		config.set("resourceDir", resourceDir);
	}

	public BoilerpipeGateExtractor(String name, Configuration config) {
		super(name, config);
		// Set after the super call, so it modifies the shared Configuration object passed in.
		config.set("analyzer", appName);
	}
}
