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
		super(name, setAnalyzer(config));
	}

	// Set before GateExtractor loads the application; it modifies the shared Configuration object passed in.
	private static Configuration setAnalyzer(Configuration config) {
		config.set("analyzer", appName);
		return config;
	}
}
