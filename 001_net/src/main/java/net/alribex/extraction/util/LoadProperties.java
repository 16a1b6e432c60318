/*
 * Loads two classpath resources into one Properties object at construction, the database settings
 * first and then the data-access settings, so a key present in both takes its value from the
 * second file. Callers read the merged result through getConfiguredProperties.
 */
package net.alribex.extraction.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.impl.AidaEntityExtractor;

public class LoadProperties {

	private Properties configProp = new Properties();

	public  static final String POSTGRES_SETTINGS = "./settings/database_aida.properties";
	public  static final String DATA_ACCESS = "./settings/aida.properties";
	public  static final String STOP_WORDS = "./settings/tokens/stopwords6.txt";


	public LoadProperties() {

		loadProps(POSTGRES_SETTINGS);
		loadProps(DATA_ACCESS);

	}

	/**
	 * The path is resolved as a class loader resource; an IOException while reading is logged and
	 * the properties loaded so far are kept.
	 */
	private void loadProps(String path) {

		try {

			InputStream  in = getClass().getClassLoader().getResourceAsStream(path);
			configProp.load(in);

		} catch(IOException ex){
			Logger.getLogger(AidaEntityExtractor.class.getName()).log(Level.SEVERE, null, ex);
		} 

	}

	public Properties getConfiguredProperties() {

		return configProp;

	}

	private void printProperties() {

		String dbname = configProp.getProperty("schema");
		String dataAccess = configProp.getProperty("dataAccess");

		System.out.println("TEST LOADER --> dbname="+dbname+", dataAccess="+dataAccess);

	}

	public static void main(String[] args) {

		LoadProperties lp = new LoadProperties();
		lp.printProperties();

	}

}
