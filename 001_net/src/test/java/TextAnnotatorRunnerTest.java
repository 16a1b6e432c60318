/*
 * Runs TextAnnotatorRunner.main on text files in a temporary folder and reads the output it writes
 * under the output folder, one file named after each input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TextAnnotatorRunner runs an annotator over text files and writes one line per
 * annotation: begin, length, the annotator's fields, the annotated text.
 */
public class TextAnnotatorRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aidaEntityExtractorAnnotatesEachMention() throws Exception {
		File in = tmp.newFile("news.txt");
		FileUtils.writeStringToFile(in, "Angela Merkel met Emmanuel Macron in Berlin. They spoke about Europe.\n",
				Charset.defaultCharset().name());
		File out = tmp.newFolder("out");

		TextAnnotatorRunner.main(new String[] { "-c", "net.alribex.extraction.impl.SimpleAidaEntityExtractor", "-q",
				"-i", in.getPath(), "-o", out.getPath() });

		// Each line is begin offset, length, entity, score and mention; "Berlin" starts at char 37
		// of the sentence and is 6 long.
		assertEquals(Arrays.asList("0\t13\tAngela_Merkel\t0.6666666666666666\tAngela Merkel",
				"18\t15\tEmmanuel_Macron\t0.6666666666666666\tEmmanuel Macron", "37\t6\tBerlin\t0.5\tBerlin",
				"62\t6\tEurope\t0.5\tEurope"), FileUtils.readLines(new File(out, "news.txt"), "UTF-8"));
	}

	@Test
	public void everyFileIsAnnotatedWithSeveralThreads() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "a.txt"), "Angela Merkel spoke.\n", Charset.defaultCharset().name());
		FileUtils.writeStringToFile(new File(in, "b.txt"), "They met in Berlin.\n", Charset.defaultCharset().name());
		File out = tmp.newFolder("out");

		// With -t 2 the two input files are annotated on two threads, each into its own output
		// file.
		TextAnnotatorRunner.main(new String[] { "-c", "net.alribex.extraction.impl.SimpleAidaEntityExtractor", "-q",
				"-t", "2", "-i", in.getPath(), "-o", out.getPath() });

		assertTrue(FileUtils.readFileToString(new File(out, "a.txt"), "UTF-8").startsWith("0\t13\tAngela_Merkel\t"));
		// In "They met in Berlin." the mention starts at offset 12, after "They met in ".
		assertTrue(FileUtils.readFileToString(new File(out, "b.txt"), "UTF-8").startsWith("12\t6\tBerlin\t"));
	}
}
