/*
 * Runs two command-line tools in-process through their main methods and checks what they print or
 * write. ExtractorRunner gets an archive, an extractor definition, a view and a dump folder. It is
 * expected to report two sampled records over two timed iterations and to dump each sampled result
 * to a file. AnnotationListPrinter turns a text and its tab-separated annotations into HTML links,
 * keeping the longest of overlapping annotations.
 */
import static net.alribex.mapred.reader.ArchiveFiles.http;
import static net.alribex.mapred.reader.ArchiveFiles.warc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.alribex.mapred.reader.ArchiveFiles;
import net.alribex.util.AnnotationListPrinter;
import net.alribex.util.ExtractorRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ExtractorRunner times an extractor on archive records, and AnnotationListPrinter prints annotations. */
public class LocalToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What main printed on standard output. */
	private static String out(Class<?> tool, String... args) throws Exception {
		// main is static, so invoke gets a null target. Casting args to Object passes the array as
		// the one String[] parameter rather than spreading it as the varargs of invoke. Standard
		// output is restored in finally even when main throws.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			tool.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void extractorRunnerTimesAndDumpsAnExtractor() throws Exception {
		// Two responses and one request. The assertions expect two sampled records, dumped in
		// archive order as 0 and 1.
		File archive = ArchiveFiles.write(new File(tmp.getRoot(), "in.warc.gz"), new ArrayList<Long>(),
				warc("response", "http://www.example.com/a.html",
						http(200, "<html><head><title>Hello page</title></head><body><p>Hello world</p></body></html>")),
				warc("request", "http://www.example.com/a.html", "GET /a.html HTTP/1.1\r\n\r\n"),
				warc("response", "http://www.example.org/b.html", http(200, "<html><body>Second page</body></html>")));
		File def = new File(tmp.getRoot(), "plain.json");
		// An extractor definition with a filter of class none and two projected fields, text
		// content and title.
		FileUtils.writeStringToFile(def, "{\"name\":\"plain\",\"className\":\"net.alribex.extraction.impl.PlainTextExtractor\","
				+ "\"rank\":1,\"filterFactory\":{\"name\":\"all\",\"className\":\"none\",\"components\":[]},\"projectedFields\":["
				+ "{\"fieldName\":\"textContent\",\"fieldClass\":\"java.lang.String\"},"
				+ "{\"fieldName\":\"textTitle\",\"fieldClass\":\"java.lang.String\"}]}", "UTF-8");
		File view = new File(tmp.getRoot(), "mime.json");
		// A view with the mime extractor, whose family output pipe names meta as its family.
		FileUtils.writeStringToFile(view, "{\"name\":\"mime\",\"extractorFactories\":[{\"name\":\"mime\",\"className\":"
				+ "\"net.alribex.extraction.impl.MimeTypeExtractor\",\"rank\":1,\"filterFactory\":{\"name\":\"all\",\"className\":"
				+ "\"none\",\"components\":[]},\"projectedFields\":[{\"fieldName\":\"detectedMime\",\"fieldClass\":"
				+ "\"java.lang.String\"}]}],\"outputPipeFactory\":{\"name\":\"meta\",\"className\":"
				+ "\"net.alribex.views.outputpipe.FamilyOutputPipe\",\"familyName\":\"meta\"}}", "UTF-8");
		File dump = tmp.newFolder("dump");

		// -iter 2 gives the two timed lines, 0 Time and 1 Time, and one Errors line per iteration,
		// as checked next.
		String out = out(ExtractorRunner.class, "-extractor", def.getPath(), "-view", view.getPath(), "-input", archive.getPath(), "-iter", "2",
				"-numSamples", "5", "-numResource", "3", "-dump", dump.getPath());
		assertTrue(out, out.contains("Sampled records: 2\n") && out.contains("0 Time: ") && out.contains("1 Time: "));
		assertEquals(out, 2, out.split("Errors: 0\n").length - 1);
		String first = FileUtils.readFileToString(new File(dump, "0_result.txt"), "UTF-8");
		assertTrue(first, first.contains("Hello world"));
		String second = FileUtils.readFileToString(new File(dump, "1_result.txt"), "UTF-8");
		assertTrue(second, second.contains("Second page"));
	}

	@Test
	public void annotationListPrinterLinksTheLongestAnnotations() throws Exception {
		// No charset is passed to the printer, so both files are written in the platform default.
		String charset = Charset.defaultCharset().name();
		File text = tmp.newFile("news.txt");
		FileUtils.writeStringToFile(text, "Angela Merkel met Emmanuel Macron in Berlin.", charset);
		File annotations = tmp.newFile("news.ann");
		// Each line holds offset, length, entity, score and covered text; e.g. Emmanuel Macron
		// starts at 18 and spans 15 characters. Angela_Merkel covers 0 to 13, so it overlaps both
		// Angela and Merkel.
		FileUtils.writeStringToFile(annotations, "0\t6\tAngela\t0.2\tAngela\n0\t13\tAngela_Merkel\t0.6\tAngela Merkel\n"
				+ "7\t6\tMerkel\t1.0\tMerkel\n18\t15\tEmmanuel_Macron\t2.0\tEmmanuel Macron\n37\t6\tBerlin\t1.2\tBerlin\n", charset);

		String out = out(AnnotationListPrinter.class, text.getPath(), annotations.getPath());
		// Of the three overlapping annotations only Angela_Merkel is linked, even though Merkel
		// has the higher score of 1.0, so length decides. Scores 0.6, 2.0 and 1.2 give the classes
		// dbpediaScore-1, -4 and -2.
		assertTrue(out, out.startsWith("<html>\n<head>\n<style>") && out.endsWith("<br/><br/>\n"
				+ "<a href=\"http://dbpedia.org/resource/Angela_Merkel\" class=\"dbpediaScore-1\" title=\"Entity: Angela_Merkel, "
				+ "Score: 0.6\">Angela Merkel</a> met <a href=\"http://dbpedia.org/resource/Emmanuel_Macron\" "
				+ "class=\"dbpediaScore-4\" title=\"Entity: Emmanuel_Macron, Score: 2.0\">Emmanuel Macron</a> in "
				+ "<a href=\"http://dbpedia.org/resource/Berlin\" class=\"dbpediaScore-2\" title=\"Entity: Berlin, "
				+ "Score: 1.2\">Berlin</a>.</body>"));
	}
}
