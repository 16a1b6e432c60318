import net.alribex.IMConfiguration;

/**
 * Display the versions of key components
 * 
 */
public class IMVersion {

	/**
	 * Main Module
	 * 
	 * @param args Input arguments
	 */
	public static void main(String[] args) {
		// All output comes from the platform configuration class.
		IMConfiguration.printPlatformInformation();
	}

}
