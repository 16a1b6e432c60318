/*
 * Runs IMVersion.main and checks that it prints the version and build from the
 * implatform.properties resource, and the path of the platform JAR.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class IMVersionTest {

	@Test
	public void printsVersionAndBuildOfThePropertiesResource() throws Exception {
		Properties props = new Properties();
		props.load(getClass().getResourceAsStream("/META-INF/implatform.properties"));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output goes into a buffer and is restored in finally, so a failing main does
		// not leave it redirected for later tests.
		System.setOut(new PrintStream(buffer, true));
		try {
			IMVersion.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		assertTrue(printed, printed.contains("Version: " + props.getProperty("implatform.version") + "\n"));
		assertTrue(printed, printed.contains("Build: " + props.getProperty("implatform.build") + "\n"));
		// The build value must be exactly twelve digits.
		assertTrue(printed, props.getProperty("implatform.build").matches("\\d{12}"));
		assertTrue(printed, printed.contains("Platform JAR path: file:"));
	}
}
