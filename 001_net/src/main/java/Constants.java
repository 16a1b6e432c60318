/**
 * Holds fixed path strings for import, export, mapred and too-large directories.
 */
public class Constants {
	
	public static final	String IMPORT_PATH = "/exchange/import/",
			EXPORT_PATH = "/exchange/export/",
			MAPRED_PATH = "/mapred/",
			TOO_LARGE_PATH = "/too_large/";
	
}
