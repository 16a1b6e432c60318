package net.alribex.utils.url;

/**
 * This class provides a way to load the native module
 * used by the UrlUtils API.
 */
@Deprecated
public class Library {
	  /**
	   * Loads the native module used by the API.
	   */
	  @Deprecated
	  public static synchronized void load() {
		  // This simply delegates, so calling it many times costs nothing after the first load.
		  JNIModule.load();
	  }		  
}
