/*
 * Turns N-Triples stored by an earlier pass into keyword-style lists for a resource. extract reads
 * the baseline rdfTriples text and hands its UTF-8 bytes to processStatements. That method parses
 * the text with Jena, keeps only triples whose predicate local name is one of eight keyword-like
 * names, and groups them by full predicate URI. extract then walks those groups and files tag,
 * type, news_keywords and title objects into KeyInfoLists, each entry tagged with the predicate
 * local name and URI it came from. The four lists are returned as features.
 */
package net.alribex.extraction.impl;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.KeyInfoList;

import org.apache.hadoop.conf.Configuration;

public class Any23MicroTypesExtractor extends Extractor {

	public static final String TYPE = "predicate";
	public static final String VALUE = "object";
	public static final String LANGUAGE = "language";
	public static final String RELATEDTO = "relatedTo";
	public static final String MICROTYPES_FEATURE = "microtypes";
	public static final String MICROTAGS_FEATURE = "microtags";
	public static final String MICROKEYS_FEATURE = "microkeys";
	public static final String MICROAUTHOR_FEATURE = "microauthor";
	public static final String WEBTAGS = "webtags";

	/**
	 * Each entry holds two values in this order, predicate and then relatedTo. extract fills them
	 * with the predicate's local name and its full URI, and the entry is keyed by the object's
	 * text.
	 */
	public static final KeyInfoList.Factory MICROTYPES_FACTORY = KeyInfoList.Factory
			.newInstance().addField(TYPE, String.class).addField(RELATEDTO,
					String.class);
	HashMap<String, HashSet<Triple>> centroidSemantics;

	public Any23MicroTypesExtractor(String name, Configuration config) {
		super(name, config);
	}

private void init(){
}
	
	
	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {

		init();
		ExtractionResult results = new ExtractionResult(getOutputSchema());
		KeyInfoList microtagsList = MICROTYPES_FACTORY.create();
		KeyInfoList microtypesList = MICROTYPES_FACTORY.create();
		KeyInfoList microkeysList = MICROTYPES_FACTORY.create();
		KeyInfoList microauthorList = MICROTYPES_FACTORY.create();
		centroidSemantics = new HashMap<String, HashSet<Triple>>();

		// Reads the column written by Any23DeriExtractor; a missing value is read as no triples.
		String ntriplesAsString = resourceVersion.getQualifierValue(
				"baseline",
				Any23DeriExtractor.TRIPLES_FEATURE);
		if (ntriplesAsString == null)
			ntriplesAsString = "";

		// UTF-8 is always supported by the JVM, so the catch does not run and outbytes is always
		// set.
		byte[] outbytes = null;
		try {
			outbytes = ntriplesAsString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		InputStream decodedInput = new ByteArrayInputStream(outbytes);

		// Keys are full predicate URIs; ns below is one such URI.
		Map<String, HashSet<Triple>> clusteredTriples = processStatements(decodedInput);
		System.out.println(clusteredTriples.toString());
		HashSet<Triple> authorTriples = new HashSet<Triple>();
		// All triples in one group share the same predicate URI and so the same local name, so for
		// a given group at most one of the branches below matches.
		for (String ns : clusteredTriples.keySet()) {
			HashSet<Triple> associated = clusteredTriples.get(ns);
			for (Triple triple : associated) {
				String subject = triple.getSubject().toString();
				String predicateLocalName = triple.getMatchPredicate()
						.getLocalName();
				Node object = triple.getMatchObject();
				System.out.println("predicateLocalName=" + predicateLocalName
						+ ", matching object::" + object.toString());
				if (object.isVariable())
					System.out.println(object + " isVariable.");
				if (object.isLiteral())
					System.out.println(object + " isLiteral.");
				if (object.isURI())
					System.out.println(object + " isURI.");
				// Example: a triple whose predicate URI ends in #tag and whose object is the
				// literal "java" becomes an entry keyed "java", with the values "tag" and that
				// full URI.
				if (predicateLocalName.equals("tag")) {
					// getURI only returns a value for URI objects; a literal tag or type object
					// is keyed by its lexical form.
					microtagsList.put(object.isLiteral() ? object.getLiteralLexicalForm() : object.getURI(), new Object[] {
							predicateLocalName, ns });

				}
				if (predicateLocalName.equals("type")) {
					microtypesList.put(object.isLiteral() ? object.getLiteralLexicalForm() : object.getURI(), new Object[] {
							predicateLocalName, ns });

				}
				// news_keywords and title both go into microkeysList, so that list mixes the two
				// kinds, and the stored local name tells them apart.
				if (predicateLocalName.equals("news_keywords")) {
					microkeysList.put(object.getLiteralLexicalForm(),
							new Object[] { predicateLocalName, ns });

				}
				if (predicateLocalName.equals("title")) {
					microkeysList.put(object.getLiteralLexicalForm(),
							new Object[] { predicateLocalName, ns });

				}
				// A blank-node author is looked up by the node's string in centroidSemantics, and
				// a missing entry adds nothing; any other author triple is added as it is.
				if (predicateLocalName.equals("author")) {
					if (object.isBlank()) {
						System.out
								.println("get associated information from "
										+ object.toString() + " subject="
										+ subject);
						HashSet<Triple> attachedTriples = centroidSemantics
								.get(object.toString());
						if (attachedTriples != null)
							authorTriples.addAll(attachedTriples);
					} else
						authorTriples.add(triple);
				}

			}

		}
		for (Triple t : authorTriples) {
			System.out.println("author statement:: " + t.toString());
		}
		// All four lists are added even when empty, so every result carries each declared feature.
		results.addFeature(new Feature(MICROTAGS_FEATURE, microtagsList));
		results.addFeature(new Feature(MICROTYPES_FEATURE, microtypesList));
		results.addFeature(new Feature(MICROKEYS_FEATURE, microkeysList));
		results.addFeature(new Feature(MICROAUTHOR_FEATURE, microauthorList));
		return results;
	}

	/*
	 * Reads the N-Triples and groups the triples with keyword-like predicates
	 * by predicate URI
	 */
	private Map<String, HashSet<Triple>> processStatements(
			InputStream decodedInput) {

		Model model = ModelFactory.createDefaultModel();
		// Empty input yields an empty model and therefore an empty map. Jena reports a malformed
		// line by throwing, and this method does not catch it.
		model.read(decodedInput, null, "N-TRIPLE");
		StmtIterator statementIterator = model.listStatements();
		Resource subject;
		Property predicate;
		Triple triple;
		HashMap<String, HashSet<Triple>> namespaceSemantics = new HashMap<String, HashSet<Triple>>();
		HashMap<String, HashSet<Triple>> centroidSemantics = new HashMap<String, HashSet<Triple>>();
		while (statementIterator.hasNext()) {

			Statement stmt = statementIterator.nextStatement(); // get next
																// statement
			subject = stmt.getSubject(); // get the subject
			String centroid = subject.toString();

			predicate = stmt.getPredicate(); // get the predicate
			// Jena's local name, the trailing part of the predicate URI, is what the filter here
			// and the branches in extract compare; getURI gives the full URI used as the group
			// key.
			String predicateLocalName = predicate.getLocalName();
			String predicateNamespace = predicate.getURI();

			triple = stmt.asTriple();
			System.out.println("triple=" + triple.toString());
			// keepOnly those that map to keywords
			if (triple != null
					&& (predicateLocalName.equals("tag")
							|| predicateLocalName.equals("news_keywords")
							|| predicateLocalName.equals("author")
							|| predicateLocalName.equals("description")
							|| predicateLocalName.equals("title")
							|| predicateLocalName.equals("name")
							|| predicateLocalName.equals("type") || predicateLocalName
							.equals("url"))) {

				HashSet<Triple> centroidTriples;
				// Groups kept triples by subject string in a map local to this method.
				if (centroidSemantics.get(centroid) != null) {

					centroidTriples = centroidSemantics.get(centroid);
				} else
					centroidTriples = new HashSet<Triple>();

				centroidTriples.add(triple);
				centroidSemantics.put(centroid, centroidTriples);

				// Adds the triple to the set for its full predicate URI and creates that set on
				// first use; the HashSet ignores a triple that is already present.
				HashSet<Triple> namespaceTriples;
				if (namespaceSemantics.containsKey(predicateNamespace))
					namespaceTriples = namespaceSemantics.get(predicateNamespace);
				else
					namespaceTriples = new HashSet<Triple>();

				namespaceTriples.add(triple);
				namespaceSemantics.put(predicateNamespace, namespaceTriples);

			}

		}

		 System.out.println("namespaceSemantics.size="+namespaceSemantics.size());
		 System.out.println(namespaceSemantics.toString());

		return namespaceSemantics;

	}

	@Override
	protected void createInputSchema() {
		// Only the baseline triples string is read; the raw content is not needed here.
		addFeatureToInputSchema("baseline", "rdfTriples", String.class);
		addExpectedParameter("sourcedbUrl", String.class.getName());
		addExpectedParameter("sourcedbCluster", String.class.getName());
		addExpectedParameter("sourcedbCredentials", String.class.getName());

	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(MICROTYPES_FEATURE, KeyInfoList.class.getName());
		addFeatureToOutputSchema(MICROTAGS_FEATURE, KeyInfoList.class.getName());
		addFeatureToOutputSchema(MICROKEYS_FEATURE, KeyInfoList.class.getName());
		addFeatureToOutputSchema(MICROAUTHOR_FEATURE, KeyInfoList.class.getName());
	}

}
