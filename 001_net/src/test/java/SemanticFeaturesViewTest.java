/*
 * Starts a private PostgreSQL once per class, loads the aida schema and a few facts linking one
 * entity to Wiki categories and WordNet domains, then imports and computes a four-extractor view
 * over two pages and checks the printed fields. startPostgres writes a settings file with the
 * chosen port into the test classes folder, where LoadProperties finds it ahead of the shipped
 * copy, and stopPostgres deletes that file and the server folder. postgres() runs each server
 * program in that folder and switches to nobody when the test runs as root. The two pages differ
 * only in whether they carry articles, which decides which fields each page gets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.alribex.LocalHBase;
import net.alribex.extraction.impl.AidaEntityExtractor;
import net.alribex.extraction.impl.AidaRemoteEntityExtractor;
import net.alribex.extraction.util.LoadProperties;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The entity and semantic extractors in one view (Views -op compute) over pages about one
 * entity, whose WordNet domains and Wiki categories stand in a PostgreSQL of the test's own:
 * initdb into a temporary folder, a free port on 127.0.0.1, run as nobody when the test runs as
 * root (initdb and postgres refuse root). The settings that LoadProperties reads are put ahead of
 * the shipped ones on the class path, with that port.
 */
public class SemanticFeaturesViewTest {

	private static final String TEXT = "Karim Benzema scored twice. The fans sang for Karim Benzema.";
	/**
	 * Decides both the folder owner and the runuser prefix, since initdb and postgres refuse to
	 * run as root.
	 */
	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	private static File dir;
	private static File settings;

	@BeforeClass
	public static void startPostgres() throws Exception {
		dir = Files.createTempDirectory("pg").toFile();
		if (ROOT) {
			// The folder must belong to nobody so that initdb, run as nobody, can create the data
			// folder and the log in it.
			Files.setOwner(dir.toPath(), dir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
		}
		// Binding port 0 makes the system pick a free port; the socket is closed so the server can
		// bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// Trust authentication lets the roles below connect with an empty password; data and log
		// are relative to dir, the working folder postgres() sets.
		postgres("initdb", "-D", "data", "-U", "postgres", "--auth=trust", "--no-locale", "-E", "UTF8");
		postgres("pg_ctl", "-D", "data", "-l", "log", "-w", "-o", "-p " + port + " -h 127.0.0.1 -k " + dir, "start");

		Properties shipped = new LoadProperties().getConfiguredProperties();
		// The shipped settings are kept and only the port is replaced, so host name and the other
		// keys still come from the shipped file.
		shipped.setProperty(AidaEntityExtractor.PORT, String.valueOf(port));
		// The code source of the test classes is a folder on the class path, so the file is found
		// under LoadProperties.POSTGRES_SETTINGS there.
		settings = new File(new File(SemanticFeaturesViewTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				LoadProperties.POSTGRES_SETTINGS);
		settings.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(settings);
		shipped.store(out, "the test's PostgreSQL");
		out.close();

		String url = "jdbc:postgresql://" + shipped.getProperty(AidaEntityExtractor.HOSTNAME) + ":" + port + "/";
		Connection admin = DriverManager.getConnection(url + "postgres", "postgres", "");
		admin.createStatement().execute("CREATE ROLE yago LOGIN");
		admin.createStatement().execute("CREATE DATABASE aida OWNER yago");
		admin.close();
		Connection db = DriverManager.getConnection(url + "aida", "yago", "");
		// The schema script is read from the class path and executed as one statement string.
		db.createStatement().execute(IOUtils.toString(LoadProperties.class.getResourceAsStream("/settings/aida.sql"), "UTF-8"));
		PreparedStatement fact = db.prepareStatement("INSERT INTO yagofacts (subject, object) VALUES (?, ?)");
		// The entity links to two Wiki categories and one WordNet class, and those link to the
		// domains sport, factotum and person.
		String[][] facts = { { "<Karim_Benzema>", "<wikicategory_French_footballers>" },
				{ "<Karim_Benzema>", "<wikicategory_Real_Madrid_C.F._players>" },
				{ "<Karim_Benzema>", "<wordnet_football_player_110101634>" },
				{ "<wikicategory_French_footballers>", "<wordnetDomain_sport>" },
				{ "<wikicategory_French_footballers>", "<wordnetDomain_factotum>" },
				{ "<wikicategory_Real_Madrid_C.F._players>", "<wordnetDomain_sport>" },
				{ "<wordnet_football_player_110101634>", "<wordnetDomain_person>" } };
		for (String[] f : facts) {
			fact.setString(1, f[0]);
			fact.setString(2, f[1]);
			fact.addBatch();
		}
		fact.executeBatch();
		db.close();
	}

	@AfterClass
	public static void stopPostgres() throws Exception {
		// settings stays null when startPostgres failed before writing the file.
		if (settings != null) {
			settings.delete();
		}
		// Fast mode disconnects open sessions instead of waiting for them to end.
		postgres("pg_ctl", "-D", "data", "-m", "fast", "-w", "stop");
		FileUtils.deleteDirectory(dir);
	}

	/** Runs a PostgreSQL program (Debian keeps them in /usr/lib/postgresql/<version>/bin) in the test's folder. */
	private static void postgres(String program, String... args) throws Exception {
		// Falls back to the bare program name on PATH when no installed version has it; with
		// several versions, the last one listFiles returns wins.
		String path = program;
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		for (int i = 0; versions != null && i < versions.length; i++) {
			if (new File(versions[i], "bin/" + program).canExecute()) {
				path = new File(versions[i], "bin/" + program).getPath();
			}
		}
		List<String> command = new ArrayList<String>();
		if (ROOT) {
			command.addAll(Arrays.asList("runuser", "-u", "nobody", "--"));
		}
		command.add(path);
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the program cannot block on a full
		// pipe; with stderr merged, it becomes the assertion message on failure.
		String out = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(out, 0, process.waitFor());
	}

	/** A page about the entity, as the AIDA service annotated it (entities and their mentions' classes). */
	private static void page(ResourceColl coll, RowSchema schema, String key, boolean withArticles) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		// The page is added with the same schema the table was given, so the typed baseline and
		// aida values are stored as declared.
		res.addToSchema(schema, true);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode("200");
		version.setMime("text/html");
		version.setContent(("<html><body><p>" + TEXT + "</p></body></html>").getBytes("UTF-8"));
		version.setQualifierValue("baseline", "textContent", TEXT);
		if (withArticles) {
			version.setQualifierValue("baseline", "articles", new StringArrayWritable(new String[] { TEXT }));
		}
		// Offsets index TEXT: 0 and 46 with length 13 are the two mentions of the name, and 32
		// with length 4 is fans, marked --NME-- with score 0.
		AnnotationList entities = AidaRemoteEntityExtractor.ENTITY_LIST_FACTORY.createAnnotationList();
		entities.add(0, 13, "Karim_Benzema", 0.9);
		entities.add(32, 4, "--NME--", 0.0);
		entities.add(46, 13, "Karim_Benzema", 0.8);
		version.setQualifierValue("aida", "entities", entities);
		AnnotationList mentions = AidaRemoteEntityExtractor.MENTION_LIST_FACTORY.createAnnotationList();
		mentions.add(0, 13, "PERSON");
		mentions.add(46, 13, "PERSON");
		version.setQualifierValue("aida", "mentions", mentions);
		coll.putRow(res);
	}

	private static String extractor(String className, String params, String... fields) {
		// Builds one extractor factory in JSON; each field is given as name:class and split at the
		// colon into fieldName and fieldClass.
		StringBuilder json = new StringBuilder("{\"name\":\"" + className + "\",\"className\":\"net.alribex.extraction.impl."
				+ className + "\",\"rank\":1,\"filterFactory\":{\"name\":\"all\",\"className\":\"none\",\"components\":[]},"
				+ "\"extractorParams\":[" + params + "],\"projectedFields\":[");
		for (int i = 0; i < fields.length; i++) {
			json.append(i > 0 ? "," : "").append("{\"fieldName\":\"" + fields[i].split(":")[0] + "\",\"fieldClass\":\""
					+ fields[i].split(":")[1] + "\"}");
		}
		return json + "]}";
	}

	@Test
	public void entityDomainsAndCategoriesOfPagesAboutAnEntity() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("entitypages");
		RowSchema schema = new RowSchema();
		schema.addQualifier("textContent", "baseline", String.class);
		schema.addQualifier("articles", "baseline", StringArrayWritable.class);
		schema.addQualifier("entities", "aida", AnnotationList.class);
		schema.addQualifier("mentions", "aida", AnnotationList.class);
		coll.addToSchema(schema);
		page(coll, schema, "com.example.www/benzema.html", true);
		page(coll, schema, "com.example.www/fulltext.html", false);

		// The first three extractors get the same source database parameters; the counting
		// extractor gets none.
		String sourcedb = "{\"key\":\"sourcedbUrl\",\"value\":\"http://127.0.0.1/sourcedb\"},"
				+ "{\"key\":\"sourcedbCluster\",\"value\":\"test\"},{\"key\":\"sourcedbCredentials\",\"value\":\"key:secret\"}";
		String list = KeyInfoList.class.getName();
		File def = File.createTempFile("semantic", ".json");
		Files.write(def.toPath(), ("{\"name\":\"semantic\",\"extractorFactories\":["
				+ extractor("AidaEntityExtractor", sourcedb, "annotatedEntities:" + list) + ","
				+ extractor("SemanticPageFeaturesExtractor", sourcedb, "entities:" + list, "domains:" + list, "categories:" + list) + ","
				+ extractor("SemanticPageFeaturesOnFulltextExtractor", sourcedb, "pageEntities:" + list, "pageTopics:" + list,
						"pageCategories:" + list) + ","
				+ extractor("NumberOfEntitiesExtractor", "", "numberOfEntities:java.lang.Integer", "numberOfMentions:java.lang.Integer",
						"numberOfPersons:java.lang.Integer")
				+ "],\"outputPipeFactory\":{\"name\":\"semantic\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\","
				+ "\"familyName\":\"semantic\"}}").getBytes("UTF-8"));
		// Import is the only step that reads the definition file, so it is deleted right after.
		LocalHBase.run("Views", "-op", "import", "-table", "entitypages", "-view", "semantic", "-json", def.getPath());
		def.delete();

		String out = LocalHBase.run("Views", "-op", "compute", "-table", "entitypages", "-view", "semantic").out;
		// The all filter lets both pages through.
		assertTrue(out, out.contains("Number of rows which pass the filter:2"));
		// Rows print in key order, so benzema.html falls in pages[0] and fulltext.html in
		// pages[1].
		String[] pages = out.split("Rows : com.example.www/fulltext.html");
		String entity = "[Karim_Benzema (mentionName: [Karim Benzema], nbOccurrences: 2, disambiguationScore: 1.3333333333333333)])";
		// factotum is left out, person is cut off; one entity makes every idf 0
		String domains = "[sport (nbOccurrences: 1, disambiguationScore: 1.3333333333333333, tfidfScore: 0.0)])";
		String category = "footbal (frequency: 1, ranking: 10.0, representant: footballers)";
		// Both pages must show the annotated entity, the page entities and topics, the category
		// and the counts.
		for (String page : pages) {
			assertTrue(page, page.contains("(annotatedEntities: [Karim Benzema (entityName: Karim_Benzema, wikipediaUri: "
					+ "http://en.wikipedia.org/wiki/Karim_Benzema, score: 0.6666666666666666)])"));
			assertTrue(page, page.contains("(pageEntities: " + entity) && page.contains("(pageTopics: " + domains));
			// the categories of this page's entity only
			assertTrue(page, page.contains(category));
			// The three mentions are the three annotations, --NME-- included, and the two persons
			// match the two PERSON mentions.
			assertTrue(page, page.contains("(numberOfEntities: 2)") && page.contains("(numberOfMentions: 3)")
					&& page.contains("(numberOfPersons: 2)"));
		}
		// Only the page with articles gets entities, domains and categories; the fulltext page has
		// none of entities or categories.
		assertTrue(pages[0], pages[0].contains("(entities: " + entity) && pages[0].contains("(domains: " + domains)
				&& pages[0].contains("(categories: ["));
		assertTrue(pages[1], !pages[1].contains("(entities: ") && !pages[1].contains("(categories: "));
	}
}
