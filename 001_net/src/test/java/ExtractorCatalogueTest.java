/*
 * Exercises the view catalogue's extractors against a local cluster and checks what they print or
 * store. extractor and view build a view's JSON by string concatenation. compute imports that view
 * into a table filled by row and runs Views -op compute over it; computeView instead writes a WARC
 * with ArchiveFiles and runs ComputeView over its records. Printed output is cut into one piece
 * per row by rowOut and checked by assertPrinted, while features written to the baseline family
 * are read back through cells. Each test creates its own tables, datasets and view files under
 * distinct names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import eslocal.LocalES;
import gate.Gate;

import net.alribex.LocalHBase;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.impl.LinkDocument;
import net.alribex.ftindex.impl.elastic.ElasticSearchIndexer;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.gate.GateTest;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.mapred.reader.ArchiveFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import restlocal.MetaServices;

/**
 * The extractors of the view catalogue, each run once in a view decoded from its JSON by
 * Views -op compute (rows of a table) or ComputeView (records of a WARC), one test a family.
 */
public class ExtractorCatalogueTest {

	/**
	 * A fresh folder for each test holds the view JSON files; newFile fails if the name already
	 * exists, so view names within one test must differ.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String IMPL = "net.alribex.extraction.impl.";

	/**
	 * Shared page carrying a canonical link, RDFa (vocab, typeof, property) and a microdata
	 * Person, so the HTML, URL, language and triple extractors all find something in it.
	 */
	private static final String PAGE = "<html><head><title>Archive news</title>\n"
			+ "<link rel=\"canonical\" href=\"http://www.example.com/news/a.html\" />\n</head>"
			+ "<body vocab=\"http://schema.org/\"><div typeof=\"Article\"><h1 property=\"headline\">Web archives</h1>"
			+ "<p>The web archive keeps every version of every page that it crawls. Researchers study how the web "
			+ "changes over the years, and how its pages link to each other.</p></div><p itemscope itemtype=\"http://schema.org/"
			+ "Person\">By <span itemprop=\"name\">Ann Smith</span></p></body></html>";

	/**
	 * One extractor of a view JSON. Each of more is a projected field (name, or name/class: Long, [B,
	 * a full name; String by default), or key=value: a parameter, the jarPath, or a filter (a regular
	 * expression on meta:detectedMime).
	 */
	static String extractor(String className, String... more) {
		// Without a filter argument the extractor gets this filter factory named all, and without
		// jarPath no jarPath key is written.
		String filter = "{\"name\":\"all\",\"className\":\"none\",\"components\":[]}";
		String jar = "";
		StringBuilder fields = new StringBuilder();
		StringBuilder params = new StringBuilder();
		for (String m : more) {
			// The split is limited to two parts, so a value may itself contain '=', while an
			// argument without '=' is always a field name.
			String[] kv = m.split("=", 2);
			if (kv.length == 1) {
				// Appending "/String" supplies the default class: "textContent" splits into
				// textContent and String, while "simHash/Long" splits into simHash, Long and
				// String, so f[1] is Long and the appended part is ignored.
				String[] f = (m + "/String").split("/");
				fields.append(fields.length() > 0 ? "," : "").append("{\"fieldName\":\"" + f[0] + "\",\"fieldClass\":\""
						+ (f[1].matches("\\[.*|.*\\..*") ? f[1] : "java.lang." + f[1]) + "\"}");
			} else if (kv[0].equals("filter")) {
				// The filter's regex goes into the JSON as given, so "^text/html" keeps only rows
				// whose meta:detectedMime begins with text/html, and "pdf" matches
				// application/pdf.
				filter = "{\"name\":\"mime\",\"className\":\"net.alribex.views.filters.RegexFilter\",\"family\":\"meta\","
						+ "\"qualifier\":\"detectedMime\",\"regex\":\"" + kv[1] + "\",\"components\":[]}";
			} else if (kv[0].equals("jarPath")) {
				jar = ",\"jarPath\":\"" + kv[1] + "\"";
			} else {
				// Every other key=value becomes an extractor parameter, including dotted keys such
				// as im.captureId.mappingFile.
				params.append(params.length() > 0 ? "," : "").append("{\"key\":\"" + kv[0] + "\",\"value\":\"" + kv[1] + "\"}");
			}
		}
		// The extractor name is the class name with everything up to its last dot removed, so a
		// class without a package such as JarExtractor keeps its whole name.
		return "{\"name\":\"" + className.replaceAll(".*\\.", "") + "\",\"className\":\"" + className + "\"" + jar
				+ ",\"rank\":1,\"filterFactory\":" + filter + ",\"projectedFields\":[" + fields + "],\"extractorParams\":[" + params + "]}";
	}

	/** A view JSON file whose output pipe prints the features, or writes them into the family pipe. */
	File view(String name, String pipe, String... extractors) throws Exception {
		File file = tmp.newFile(name + ".json");
		// Only the pipe named print prints; any other name writes the features into the family of
		// that name, which is why the fingerprint and service tests use baseline and then read
		// that family.
		String className = pipe.equals("print") ? "PrintOutputPipe" : "FamilyOutputPipe";
		Files.write(file.toPath(), ("{\"name\":\"" + name + "\",\"extractorFactories\":[" + String.join(",", extractors)
				+ "],\"outputPipeFactory\":{\"name\":\"" + pipe + "\",\"className\":\"net.alribex.views.outputpipe." + className
				+ "\",\"familyName\":\"" + pipe + "\"}}").getBytes("UTF-8"));
		return file;
	}

	/** Imports the view into the table and computes it over the table's rows. */
	static String compute(String table, File view) throws Exception {
		// The view is registered under its file name, so the name passed to view is also the name
		// used by -op compute.
		String name = view.getName().replace(".json", "");
		LocalHBase.run("Views", "-op", "import", "-table", table, "-view", name, "-json", view.getPath());
		LocalHBase.Run run = LocalHBase.run("Views", "-op", "compute", "-table", table, "-view", name);
		// Only the compute step's exit status is checked; a failed import shows up here as a
		// failed compute.
		assertEquals(run.out, 0, run.status);
		return run.out;
	}

	/** Runs ComputeView with the views over the records of a WARC file written for the test. */
	static String computeView(String name, File[] views, String[] options, String... records) throws Exception {
		// ComputeView reads from /datasets/<name> in the local root, so the WARC goes there, and
		// the table of the same name must exist before the run.
		ArchiveFiles.write(new File(LocalHBase.root(), "datasets/" + name + "/" + name + ".warc.gz"),
				new ArrayList<Long>(), records);
		new ResourceColl(LocalHBase.conf()).createTable(name);
		List<String> args = new ArrayList<String>(Arrays.asList("-input", "/datasets/" + name,
				"-source", "warc", "-table", name));
		for (File view : views) {
			args.add("-json");
			args.add(view.getPath());
		}
		args.addAll(Arrays.asList(options));
		LocalHBase.Run run = LocalHBase.run("ComputeView", args.toArray(new String[0]));
		// The output is checked for the totals line instead of an exit status, which this helper
		// does not read.
		assertTrue(run.out, run.out.contains("Totals rows processed"));
		return run.out;
	}

	/** A row of the resource table at the given time; more are family:qualifier=value text columns. */
	static void row(ResourceColl coll, String key, long time, String mime, byte[] content, String... more) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		RowSchema schema = new RowSchema();
		for (String m : more) {
			schema.addQualifier(m.substring(m.indexOf(':') + 1, m.indexOf('=')), m.substring(0, m.indexOf(':')), String.class);
		}
		// The schema is added both to a row created by the collection and to the resource before
		// any qualifier value is set on the version.
		coll.createRow().addToSchema(schema, false);
		res.addToSchema(schema, true);
		ResourceVersion version = res.createRowVersion(time);
		version.setStatusCode("200");
		version.setDetectedMime(mime);
		version.setLength(content.length);
		version.setContent(content);
		for (String m : more) {
			version.setQualifierValue(m.substring(0, m.indexOf(':')), m.substring(m.indexOf(':') + 1, m.indexOf('=')),
					m.substring(m.indexOf('=') + 1));
		}
		coll.putRow(res);
	}

	/** What was printed for the row of the key, up to the next row. */
	static String rowOut(String out, String key) {
		String rest = out.substring(out.indexOf("Rows : " + key + " "));
		// The search starts at 1 to skip this row's own header; when no later row exists indexOf
		// gives -1, the sum is 0 and the rest of the output is kept.
		return rest.substring(0, (rest.indexOf("\nRows : ", 1) + 1) > 0 ? rest.indexOf("\nRows : ", 1) : rest.length());
	}

	@Test
	public void textAndMimeExtractorsWriteTextsMimesUrlsLanguagesAndTriples() throws Exception {
		// A one-page PDF with a drawn line of text and a title in its document information, for
		// the PDF text extractor's textContent and textTitle.
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream stream = new PDPageContentStream(doc, page);
		stream.beginText();
		stream.setFont(PDType1Font.HELVETICA, 12);
		stream.moveTextPositionByAmount(50, 700);
		stream.drawString("Portable document words");
		stream.endText();
		stream.close();
		doc.getDocumentInformation().setTitle("Report title");
		doc.save(pdf);
		doc.close();
		// A DOCX with one paragraph and no title, so titleConcatContent for it starts with an
		// empty title before " . ".
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		XWPFDocument office = new XWPFDocument();
		office.createParagraph().createRun().setText("Office document words");
		office.write(docx);

		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("texts");
		// The mime type is written in an irregular form so that CanonicalMimeTypeExtractor is
		// expected to print it as "text/html" with charset "utf-8".
		row(coll, "http://www.example.com/news/a.html", 1000L, "text/html; Charset = UTF_8", PAGE.getBytes("UTF-8"),
				"meta:language=en", "baseline:rdfTriples=<http://www.example.com/news/a.html> "
						+ "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://schema.org/Article> .\n");
		row(coll, "http://www.example.com/report.pdf", 1000L, "application/pdf", pdf.toByteArray(), "meta:language=en");
		row(coll, "http://www.example.com/report.docx", 1000L,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.toByteArray(), "meta:language=en");
		// Shared filter restricting the HTML extractors to the page row; extractors given no
		// filter, such as PlainTextExtractorForDopa and ParsedUrlExtractor, run on all three rows.
		String html = "filter=^text/html";
		String out = compute("texts", view("text", "print",
				extractor(IMPL + "NewPDFTextExtractor", "filter=pdf", "textContent", "textTitle"),
				extractor(IMPL + "OfficeDocumentTextExtractor", "filter=officedocument", "textContent"),
				extractor(IMPL + "CanonicalMimeTypeExtractor", html, "mimeType", "charset", "mimeTypeWithCharset"),
				extractor(IMPL + "PlainTextExtractorForDopa", "titleConcatContent"),
				extractor(IMPL + "HtmlTextExtractorForDopa", html, "curatedForNer", "mainContent", "textEncoding"),
				extractor(IMPL + "BoilerplateExtractor", html, "article", "keepAll"),
				extractor(IMPL + "LinkRelHrefExtractor", html, "linkRel"),
				extractor(IMPL + "ParsedUrlExtractor", "domain", "path", "pld", "tld", "baseName", "baseUrl"),
				extractor(IMPL + "LangDetectCompare", html, "MemoryBot", "UTF8HTML", "RAWHTML", "Encoding"),
				extractor(IMPL + "Any23ApacheExtractor", html, "rdfTriples"),
				extractor(IMPL + "Any23MicroTypesExtractor", html, "microtypes"),
				extractor(IMPL + "CanonicalUrlExtractor", html, "originalUrl", "canonicalUrl")));
		// Each expectation that ends in ')' must match the whole printed value; the others check
		// only its start.
		assertPrinted(rowOut(out, "http://www.example.com/news/a.html"), "mimeType: text/html)", "charset: utf-8)",
				"mimeTypeWithCharset: text/html; charset=utf-8)", "titleConcatContent: Archive news . Web archives The web archive",
				"curatedForNer: Web archives .The web archive keeps", "textEncoding: ISO-8859-1)",
				"mainContent: Web archives\nThe web archive keeps", "article: Web archives\nThe web", "keepAll: Web archives\n",
				"linkRel: http://www.example.com/news/a.html)", "domain: www.example.com)", "path: /news/a.html)",
				"pld: com.example)", "tld: com)", "baseName: a)", "baseUrl: news/)", "MemoryBot: en)", "UTF8HTML: en)",
				"RAWHTML: en)", "Encoding: ISO-8859-1)", "microtypes: [http://schema.org/Article (predicate: type,",
				"rdfTriples: { \"quads\" : [[",
				"originalUrl: http://www.example.com/news/a.html)", "canonicalUrl: http://example.com/news/a.html)");
		// The RDFa headline of PAGE has to reach the triples output as a literal, checked over the
		// whole output.
		assertTrue(out, out.contains("\"http://schema.org/headline\", {\"type\" : \"literal\", \"value\" : \"Web archives\""));
		// The PDF row shows the drawn text and the document title that textTitle reads.
		assertPrinted(rowOut(out, "http://www.example.com/report.pdf"), "textContent: \nPortable document words\n",
				"textTitle: Report title)", "titleConcatContent: Report title . \nPortable document words");
		assertPrinted(rowOut(out, "http://www.example.com/report.docx"), "textContent: Office document words\n)",
				"titleConcatContent:  . Office document words");

		// each Any23 extractor on its own, counted in the tracker that ComputeView prints
		out = computeView("triples", new File[] { view("triples", "print", extractor(IMPL + "Any23DeriExtractorSingles")) },
				new String[0], ArchiveFiles.warc("response", "http://www.example.com/news/a.html", ArchiveFiles.http(200, PAGE)));
		// ComputeView prints a tracker of counts per Any23 extractor; the page is expected to
		// yield one document each for RDFa 1.1 and microdata with these totals.
		assertTrue(out, out.contains("html-rdfa11-total: count=1, total=3,") && out.contains("html-microdata-total: count=1, total=5,"));

		// an HTML5 link element, without the closing slash
		out = computeView("links", new File[] { view("links", "print", extractor(IMPL + "LinkRelHrefExtractor", "linkRel")) },
				new String[0], ArchiveFiles.warc("response", "http://www.example.com/b.html", ArchiveFiles.http(200,
						"<html><head><link rel=\"canonical\" href=\"http://www.example.com/b.html\"></head><body>B</body></html>")));
		// The link element here has no self-closing slash, unlike the one in PAGE, and its href
		// must still be printed.
		assertTrue(out, out.contains("linkRel: http://www.example.com/b.html)"));
	}

	/** The cells of a baseline column at each version of the row, newest first. */
	static List<KeyValue> cells(String table, String key, String qualifier) throws Exception {
		HTable hTable = new HTable(LocalHBase.conf(), table);
		Get get = new Get(Bytes.toBytes(key));
		// Asks for every stored version instead of only the newest, so one cell comes back per
		// version that wrote the column.
		get.setMaxVersions();
		List<KeyValue> cells = hTable.get(get).getColumn(Bytes.toBytes("baseline"), Bytes.toBytes(qualifier));
		hTable.close();
		return cells;
	}

	@Test
	public void fingerprintsAndVersionStatisticsOfTheVersionsOfOneUrl() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("versions");
		String other = "<html><body><table><tr><td>Another page altogether now</td></tr></table></body></html>";
		// One day is 86,400,000 ms; the versions are at one day, one day plus an hour, and three
		// days.
		long day = 24 * 3600 * 1000L;
		// The first two versions carry the same page and the same digest d1, the third a different
		// page with digest d2.
		for (long time : new long[] { day, day + 3600 * 1000L }) {
			row(coll, "http://www.example.com/v.html", time, "text/html", PAGE.getBytes("UTF-8"), "meta:digest=d1",
					"baseline:textContent=" + PAGE);
		}
		row(coll, "http://www.example.com/v.html", 3 * day, "text/html", other.getBytes("UTF-8"), "meta:digest=d2",
				"baseline:textContent=" + other);
		// The baseline pipe stores each feature as a column of the baseline family at the
		// version's timestamp, which cells reads back.
		compute("versions", view("prints", "baseline", extractor(IMPL + "TextMinHashShingleExtractor", "textFingerprint/[B"),
				extractor(IMPL + "ContentMinHashShingleExtractor", "contentFingerprint/[B"),
				extractor(IMPL + "StructureMinHashShingleExtractor", "structFingerprint"),
				extractor(IMPL + "SimHashDigestExtractor", "simHash/Long"),
				extractor(IMPL + "ArchiveDeduplicationExtractor", "deleted/Integer"),
				extractor(IMPL + "ResourceVersionStatExtractor", "numVersions/Integer", "firstVersion/Long", "latestVersion/Long")));

		// the row key of the table holds the host name reversed
		String key = "http://com.example.www/v.html";
		for (String fingerprint : new String[] { "textFingerprint", "contentFingerprint", "structFingerprint", "simHash" }) {
			List<KeyValue> prints = cells("versions", key, fingerprint);
			assertEquals(fingerprint, 3, prints.size());
			// Cells come newest first, so index 0 is the three-day version with the other page,
			// and indexes 1 and 2 are the two identical versions, whose fingerprints must match
			// each other and differ from index 0.
			assertTrue(fingerprint, Bytes.equals(prints.get(1).getValue(), prints.get(2).getValue())
					&& !Bytes.equals(prints.get(0).getValue(), prints.get(1).getValue()));
		}
		// The text fingerprint of the newest version is expected to take 8 bytes.
		assertEquals(8, cells("versions", key, "textFingerprint").get(0).getValue().length);
		// Only the second of the two d1 versions, at one day plus an hour, is expected to be
		// marked deleted, with the value 1.
		List<KeyValue> deleted = cells("versions", key, "deleted");
		assertEquals(1, deleted.size());
		assertEquals(day + 3600 * 1000L, deleted.get(0).getTimestamp());
		assertEquals(1, Bytes.toInt(deleted.get(0).getValue()));
		// Version statistics are checked on the newest cell: three versions, first at one day,
		// latest at three days, stored at that latest timestamp.
		assertEquals(3, Bytes.toInt(cells("versions", key, "numVersions").get(0).getValue()));
		assertEquals(day, Bytes.toLong(cells("versions", key, "firstVersion").get(0).getValue()));
		KeyValue latest = cells("versions", key, "latestVersion").get(0);
		assertEquals(3 * day, Bytes.toLong(latest.getValue()));
		assertEquals(3 * day, latest.getTimestamp());
	}

	@Test
	public void housekeepingExtractorsTagCountRemoveAndPrintAndAJarExtractorRuns() throws Exception {
		// an extractor that only a jar holds, as a third party ships it
		File src = tmp.newFolder("thirdparty", "src");
		Files.write(new File(src, "JarExtractor.java").toPath(), ("public class JarExtractor extends net.alribex.extractor."
				+ "ThirdPartyExtractor {\npublic JarExtractor(String n, org.apache.hadoop.conf.Configuration c) { super(n, c); }\n"
				+ "protected void createOutputSchema() { addFeatureToOutputSchema(\"loadedBy\", \"java.lang.String\"); }\n"
				+ "public net.alribex.extractor.feature.ExtractionResult extract(net.alribex.hbase.ResourceVersion v) {\n"
				+ "net.alribex.extractor.feature.ExtractionResult r = new net.alribex.extractor.feature.ExtractionResult("
				+ "getOutputSchema());\nr.addFeature(new net.alribex.extractor.feature.Feature(\"loadedBy\", getClass()"
				+ ".getClassLoader().getClass().getSimpleName()));\nreturn r; } }\n").getBytes("UTF-8"));
		// Compiles the source with the running JVM's compiler and the test class path, so it needs
		// a JDK; the class lands next to its source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-d", src.getPath(),
				new File(src, "JarExtractor.java").getPath()));
		// The jar is written under the local root so that the view's jarPath
		// /datasets/thirdparty/extractor.jar names it.
		File jar = new File(LocalHBase.root(), "datasets/thirdparty/extractor.jar");
		jar.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("JarExtractor.class"));
		out.write(Files.readAllBytes(new File(src, "JarExtractor.class").toPath()));
		out.close();
		File mapping = new File(LocalHBase.root(), "datasets/thirdparty/captures.txt");
		// Mapping file read by CaptureIdExtractor through im.captureId.mappingFile; the expected
		// captureId of 7 comes from it.
		Files.write(mapping.toPath(), "defaultCapture:::7\n".getBytes("UTF-8"));

		// A minimal PDF body served with a Content-Length of its character count, which equals its
		// byte count since it is ASCII.
		String pdf = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n";
		// Two views run over the same records: pdftext writes the PDF text into baseline,
		// housekeeping prints its features; -P sets the ingestion name and the features the
		// FeatureOutputter prints.
		String printed = computeView("housekeeping", new File[] {
				view("pdftext", "baseline", extractor(IMPL + "NewPDFTextExtractor", "filter=pdf", "textContent", "textTitle", "textEncoding")),
				view("housekeeping", "print", extractor(IMPL + "IngestionIdExtractor", "ingestionId"),
						extractor("net.alribex.extraction.CaptureIdExtractor", "im.captureId.mappingFile=/datasets/thirdparty/captures.txt",
								"captureId/Long"),
						extractor(IMPL + "NumberRangeIndexExtractor", "rangeSeparators=100,1000", "rangeLabels=small,medium,large",
								"rangeIndex/Integer", "rangeLabel"),
						extractor("JarExtractor", "jarPath=/datasets/thirdparty/extractor.jar", "loadedBy"),
						extractor(IMPL + "BinaryContentDeleteExtractor", "deletedContent/Long"),
						extractor(IMPL + "RemoveFeaturesExtractor", "removeFeatures=meta:mime"),
						extractor("net.alribex.extraction.ContentDeletionExtractor", "filter=html"),
						extractor(IMPL + "FeatureOutputter"), extractor(IMPL + "UrlStoreFromWarcDisplayer")) },
				new String[] { "-P", "imf.ingestion.name=crawl7", "-P", "im.features_out=meta:mime;content:content" },
				ArchiveFiles.warc("response", "http://www.example.com/h.html", ArchiveFiles.http(200, PAGE)),
				ArchiveFiles.warc("metadata", "http://www.example.com/h.html", "{\"urlstore_id\":\"store7\"}"),
				ArchiveFiles.warc("response", "http://www.example.com/h.pdf",
						"HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\nContent-Length: " + pdf.length() + "\r\n\r\n" + pdf));
		String html = rowOut(printed, "http://www.example.com/h.html");
		// loadedBy names the class loader that loaded JarExtractor, so JarClassLoader shows the
		// class was taken from the jar rather than the class path.
		assertPrinted(html, "ingestionId: crawl7)", "captureId: 7)", "rangeIndex: 1)", "rangeLabel: medium)", "loadedBy: JarClassLoader)");
		// The FO line prints the two configured features; the page row carries no deletedContent,
		// while the PDF row below does.
		assertTrue(html, html.contains("FO: http://www.example.com/h.html meta:mime null content:content null\nurlstore_id: null")
				&& !html.contains("deletedContent"));
		String pdfRow = rowOut(printed, "http://www.example.com/h.pdf");
		// Against the separators 100 and 1000, the PDF row is expected in the first range (small)
		// and the page row in the second (medium).
		assertPrinted(pdfRow, "rangeIndex: 0)", "rangeLabel: small)", "deletedContent: 1)");
		assertTrue(pdfRow, pdfRow.contains("FO: http://www.example.com/h.pdf meta:mime null content:content null"));
		// the WARC's metadata record of the page
		assertTrue(printed, printed.contains("urlstore_id: store7"));
	}

	@Test
	public void entityExtractorsAskTheAidaServiceAndClassificationFeaturesAreComputed() throws Exception {
		// The local services answer the extractors' serviceUrl, so the entity extractors are
		// served without a remote host.
		MetaServices services = new MetaServices();
		try {
			ResourceColl coll = new ResourceColl(LocalHBase.conf());
			coll.createTable("entities");
			String text = "baseline:textContent=Angela Merkel met Barack Obama in Berlin.";
			row(coll, "http://www.example.com/", 1000L, "text/html", PAGE.getBytes("UTF-8"), text, "meta:language=en");
			row(coll, "http://www.example.com/news/a.html", 1000L, "text/html", PAGE.getBytes("UTF-8"), text, "meta:language=en");
			row(coll, "http://www.example.com/news/b.html", 1000L, "text/html", PAGE.getBytes("UTF-8"),
					"baseline:textContent=a page of lower-case words.", "meta:language=en");
			// Suffix that gives the annotation fields their class in the extractor helper, since
			// it contains a dot.
			String list = "/net.alribex.hbase.impl.AnnotationList";
			String out = compute("entities", view("entities", "print",
					extractor(IMPL + "AidaRemoteEntityExtractor", "serviceUrl=" + services.uri(), "inputText=baseline:textContent",
							"annotationList" + list, "mentions" + list),
					extractor(IMPL + "LAWAHomePageEntityExtractor", "serviceUrl=" + services.uri(), "inputText=baseline:textContent",
							"outputAnnotationList=homeEntities", "homeEntities" + list)));
			// Mention offsets follow the text: "Angela Merkel" is 13 characters at 0, and "Angela
			// Merkel met " is 18 characters, so "Barack Obama" starts at 18 with length 12.
			assertPrinted(rowOut(out, "http://www.example.com/"), "annotationList: [{begin: 0, length: 13, id: Angela_Merkel, score: 0.6",
					"mentions: [{begin: 0, length: 13, class: Angela Merkel}, {begin: 18, length: 12, class: Barack Obama}",
					"homeEntities: [{begin: 0, length: 13, id: Angela_Merkel, score: 0.6");
			String news = rowOut(out, "http://www.example.com/news/a.html");
			// The home-page extractor writes only for the site root, so the news page has
			// annotations but no homeEntities.
			assertTrue(news, news.contains("(annotationList: [{begin: 0, length: 13, id: Angela_Merkel") && !news.contains("homeEntities"));
			// a text without names gets empty lists
			assertPrinted(rowOut(out, "http://www.example.com/news/b.html"), "annotationList: []", "mentions: []");

			// a view of its own: it reads baseline:textContent as bytes, the entity extractors as text. It writes
			// nothing here: OpenNLP's English models (en-sent.bin, en-pos-maxent.bin) are served by no registry.
			out = compute("entities", view("classes", "print", extractor("net.alribex.textmining.classification."
					+ "ClassificationFeaturesExtractor", "tokensOfAnchors", "pageTitleTokens", "sentencesCount/Integer")));
			// All three rows pass the view's filter, but no sentencesCount is printed for any of
			// them.
			assertTrue(out, out.contains("Number of rows which pass the filter:3") && !out.contains("(sentencesCount"));
		} finally {
			services.close();
		}
	}

	@Test
	public void gateExtractorsLoadTheirApplicationsFromTheResourceDir() throws Exception {
		File apps = tmp.newFolder("gate", "gate-apps");
		// Both applications go in gate-apps, and resourceDir is set to its parent folder.
		GateTest.japeApp(apps, "feed-analyser");
		GateTest.japeApp(apps, "content-language-boilerplate");
		String out = computeView("gate", new File[] { view("gate", "print", extractor("net.alribex.extraction.GateExtractor"),
				extractor(IMPL + "BoilerpipeGateExtractor")) }, new String[] { "-P", "resourceDir=" + apps.getParent() },
				ArchiveFiles.warc("response", "http://www.example.com/g.html", ArchiveFiles.http(200, PAGE)));
		assertTrue(out, out.contains("Number of rows which pass the filter:1"));
		// they write no feature; each loaded its application (a GATE controller named as the application)
		Set<String> loaded = new HashSet<String>();
		// The creole register holds the controllers that were loaded in this JVM, so the equality
		// below also requires that no other SerialAnalyserController instance exists there.
		for (gate.Resource app : Gate.getCreoleRegister().getAllInstances("gate.creole.SerialAnalyserController")) {
			loaded.add(app.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("feed-analyser", "content-language-boilerplate")), loaded);
	}

	@Test
	public void serviceExtractorsReportSeedBatchesAndWriteTheLinkDB() throws Exception {
		// the collection's links index, with the settings the collection service gives
		LocalES.start();
		// The same link-index settings go into a Configuration for the test's own indexer and, as
		// a property list, into the collection service's answer, so the job and the test use one
		// index.
		Configuration index = new Configuration(false);
		StringBuilder settings = new StringBuilder();
		String[][] links = { { "hosts", "127.0.0.1" }, { "clustername", LocalES.CLUSTER }, { "engine", "ElasticSearch" },
				{ "indexname.write", "linked_link" }, { "indexname.read", "linked_link" }, { "indextype", "link" },
				{ "docclass", LinkDocument.class.getName() } };
		for (String[] setting : links) {
			index.set("im.platform.link.ft." + setting[0], setting[1]);
			settings.append(settings.length() > 0 ? "," : "").append("{\"name\":\"im.platform.link.ft." + setting[0] + "\",\"value\":\""
					+ setting[1] + "\"}");
		}
		// The index is created before the job so that the LinkDB extractor writes into an existing
		// index.
		ElasticSearchIndexer linkIndex = (ElasticSearchIndexer) FTFactory.newInstance(index, FTFactory.IndexType.link).createIndexer();
		linkIndex.createIndex();
		MetaServices services = new MetaServices();
		// The path matches the clusterName local and collectionName linked passed to
		// HBasePostProcess below.
		services.put("/meta/collections/local/linked/index", "{\"property\":[" + settings + "]}");
		try {
			// a seed page as a load writes it with its WARC's metadata, and a redirect to it found from another page
			ResourceColl coll = new ResourceColl(LocalHBase.conf());
			coll.createTable("linked");
			// The seed row carries ingestion, crawl, store and batch identifiers, which form the
			// batchInfo path checked after the job.
			row(coll, "http://www.example.com/s.html", 1000L, "text/html", PAGE.getBytes("UTF-8"), "meta:ingestionId=ing1",
					"meta:crawlId=crawl1", "meta:urlstore_id=store1", "meta:batchId=b7");
			// A 301 row with an originator and an outlink to s.html stands for the redirect, in
			// batch b8.
			row(coll, "http://www.example.com/old.html", 1000L, "text/html", new byte[0], "meta:statusCode=301",
					"meta:originator=http://www.example.com/", "meta:ingestionId=ing1", "meta:crawlId=crawl1", "meta:urlstore_id=store1",
					"meta:batchId=b8");
			Resource redirect = new Resource();
			redirect.setKey("http://www.example.com/old.html");
			RowSchema graph = new RowSchema();
			// The outlinks column needs its own schema entry with StringArrayWritable before
			// setOutlinks can be stored.
			graph.addQualifier("outlinks", "webgraph", StringArrayWritable.class);
			coll.createRow().addToSchema(graph, false);
			redirect.addToSchema(graph, true);
			((ResourceVersion) redirect.createRowVersion(1000L)).setOutlinks(Arrays.asList("http://www.example.com/s.html"));
			coll.putRow(redirect);
			File view = view("services", "baseline", extractor(IMPL + "DashboardBatchIdUpdateExtractor"),
					extractor("net.alribex.service.percolable.LinkDBExtractor", "linkDBUpdated/Long"));
			LocalHBase.run("Views", "-op", "import", "-table", "linked", "-view", "services", "-json", view.getPath());
			String root = "net.alribex.service.";
			LocalHBase.Run run = LocalHBase.run("HBasePostProcess", "-table", "linked", "-view", "services", "-output", "/mapred/linked", "-P",
					root + "restApiRootUri=" + services.uri(), "-P", root + "clusterName=local", "-P", root + "collectionName=linked", "-P",
					root + "urlCanonicalizationRules=REMOVE_USERNAME_PASSWORD");
			assertEquals(run.out, 0, run.status);
			// the seed's batch, reported to the ingestion service (the redirect is no seed)
			assertTrue(services.get("/meta/ingestions/ing1/crawls/crawl1/stores/store1/batchInfo/b7").contains(
					"\"seedUrl\":\"http://www.example.com/s.html\""));
			// The redirect is not a seed, so nothing is reported for batch b8.
			assertNull(services.get("/meta/ingestions/ing1/crawls/crawl1/stores/store1/batchInfo/b8"));
			// the page is a terminus, and the target of the redirect from old.html
			Map<String, Object> link = null;
			// The index is polled up to 100 times, 100 ms apart, about ten seconds, until the link
			// document of s.html names old.html.
			for (int i = 0; i < 100 && (link == null || !link.containsValue("http://www.example.com/old.html")); i++) {
				Thread.sleep(100);
				link = linkIndex.getClient().prepareGet("linked_link", "link", "http://www.example.com/s.html").execute().actionGet()
						.getSourceAsMap();
			}
			// s.html is expected as a terminus whose originator is the redirecting page.
			assertEquals(link.toString(), Boolean.TRUE, link.get("terminus"));
			assertEquals("http://www.example.com/old.html", link.get("originatorUrls"));
		} finally {
			linkIndex.close();
			services.close();
		}
	}

	/** Asserts that each feature, or the start of it, was printed as the print pipe prints features. */
	static void assertPrinted(String out, String... features) {
		for (String feature : features) {
			// The print pipe writes each feature as "(name: value)", so the '(' anchors the match
			// to the start of a feature.
			assertTrue(feature + " in " + out, out.contains("(" + feature));
		}
	}
}
