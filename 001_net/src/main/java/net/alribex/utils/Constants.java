package net.alribex.utils;

/**Store shared path constants*/
public class Constants {
	
	/** path to import */
	public static final String IMPORT_PATH = "/exchange/import/";
	
	/** path to archived datasets */
	public static final String ARCHIVE_PATH = "/datasets/";
	
	/** path to export */
	public static final String EXPORT_PATH = "/exchange/export/";
	
	/** path to mapred processes */
	public static final String MAPRED_PATH = "/mapred/";
	
	/** path to too_large folder */
	public static final String TOO_LARGE_PATH = "/too_large/";

	
}
