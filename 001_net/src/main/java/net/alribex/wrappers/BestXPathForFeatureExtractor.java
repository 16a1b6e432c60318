/*
 * Extractor that evaluates, for each resource, a set of feature-named XPath queries against the
 * parsed document and returns the text each query matches. Feature names and XPaths arrive as two
 * parallel lists separated by "$$", taken either from the features and xpaths parameters, which
 * init reads once, or, if a parameter is missing, from the resource's xpath column family, which
 * is then read again for every resource. Each extract call registers the features in the output
 * schema, rebuilds featureExpressions through precompileExpressions, parses the content and
 * evaluates every compiled expression. Entry i of the features list is paired with entry i of the
 * xpaths list.
 */
package net.alribex.wrappers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpression;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.XPathUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.wrappers.extraction.XPathFeaturesExtractor;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BestXPathForFeatureExtractor extends Extractor {

	/**
	 * Parallel arrays: features[i] names the output of xpaths[i]; precompileExpressions iterates
	 * features.length, so xpaths needs at least that many entries.
	 */
	private String[] features = null;
	private String[] xpaths = null;
	private final boolean compiled = false;
	private boolean initialized = false;
	/**
	 * These flags record that a list came from a resource, so later resources read their own
	 * columns instead of reusing the previous resource's values.
	 */
	private boolean featuresFromResource = false;
	private boolean xpathsFromResource = false;
	/**
	 * Keyed by feature name, so when a name is repeated only its last XPath is kept; evaluation
	 * order follows the HashMap, not the list order.
	 */
	private HashMap<String, XPathExpression> featureExpressions;

	public static final String FEATURES_FEATURE = "features";
	public static final String XPATHS_FEATURE = "xpaths";
	private static final String XPATH_FAMILY = "xpath";

	public BestXPathForFeatureExtractor(String name, Configuration config) {

		super(name, config);
	}

	private void init() {

		// The parameter read happens once per instance. initialized is set even when the read
		// failed, so a missing parameter is not retried and the resource columns are used from
		// then on.
		if (!initialized) {
			System.out.println("Features and XPaths sent through parameter.");
			try {
				// The argument to split is a regular expression matching the literal "$$", so
				// "Price$$Title" gives ["Price", "Title"]. If the features parameter is null,
				// toString throws before xpaths is read, and both fields keep their values.
				this.features = this.getParameter(FEATURES_FEATURE).toString()
						.split("\\$\\$");
				this.xpaths = this.getParameter(XPATHS_FEATURE).toString()
						.split("\\$\\$");
			} catch (NullPointerException npe) {
				System.out.println("The features are not being sent through"
						+ " parameter.");
			}

		}
		this.initialized = true;
	}

	/**
	 * The map is rebuilt on every call. Empty XPaths are skipped, and an XPath that XPathUtil
	 * cannot compile (null result) is only logged, so that feature produces no output.
	 */
	protected void precompileExpressions() {

		this.featureExpressions = new HashMap<String, XPathExpression>();

		for (int i = 0; i < features.length; i++) {
			String xPathQuery = xpaths[i];
			if (!xPathQuery.isEmpty()) {
				System.out.println("-->compile xPathQuery= " + xPathQuery);
				XPathExpression expr = XPathUtil.compileXPathQuery(xPathQuery);
				if (expr != null) {
					this.featureExpressions.put(features[i], expr);
				} else {
					System.out.println("The xpath = " + xPathQuery
							+ "couldn't be precompiled.");
				}
			}

		}

	}

	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {

		// init must run before the null checks below, because those checks decide whether the
		// resource columns replace the parameters.
		this.init();

		// Get the key -> url of the extracted resource (from HBase).
		String keyUrl = resource.getKey();
		System.out.print("\n\n--> KEY URL=" + keyUrl + "\n");

		// Fall back to the resource's own columns when no parameters were given.
		if (this.features == null || this.featuresFromResource) {
			// Values taken from the resource's columns are read again for every resource.
			this.features = resource.getQualifierValue(XPATH_FAMILY,
					FEATURES_FEATURE).toString().split("\\$\\$");
			this.featuresFromResource = true;
		}

		// xpaths falls back to the resource separately from features, so one list can come from a
		// parameter and the other from the resource.
		if (this.xpaths == null || this.xpathsFromResource) {
			this.xpaths = resource.getQualifierValue(XPATH_FAMILY,
					XPATHS_FEATURE).toString().split("\\$\\$");
			this.xpathsFromResource = true;
		}

		// The output schema is filled here on every call, not in createOutputSchema, because the
		// feature names are known only after the lists are resolved.
		for (String feature : features) {
			addFeatureToOutputSchema(feature, "java.lang.String");
		}

		// Add the expressions (XPaths).
		this.precompileExpressions();

		Document doc;
		try {
			// An IOException while reading or parsing the content is wrapped as
			// ExtractionException, so no partial result is returned.
			doc = DocumentUtil.getInstance().getDocument(
					resource.getContentAsInputStream());
		} catch (IOException e) {
			throw new ExtractionException(e);
		}

		ExtractionResult results = new ExtractionResult(getOutputSchema());
		String result = "";
		for (Map.Entry<String, XPathExpression> featureXPath : this.featureExpressions
				.entrySet()) {

			String feature = featureXPath.getKey();
			XPathExpression expr = featureXPath.getValue();

			// result is cleared per feature but grows across nodes, and addFeature runs inside the
			// node loop. Two nodes "a" and "b" therefore add the feature twice, first as "a" and
			// then as "a\nb"; zero nodes add nothing.
			result = "";
			try {

				// An evaluation error, or a result that is not a NodeList, lands in the catch
				// below and skips only this feature.
				NodeList nodes = (NodeList) XPathUtil.evaluateXPath(expr, doc);
				for (int i = 0; i < nodes.getLength(); i++) {

					Node node = nodes.item(i);
					if (node != null) {
						result += node.getTextContent() + "\n";
					} else {
						System.out
								.println("-->The xpath expression for "
										+ featureXPath.getKey()
										+ " didn't give any result.");
					}

					results.addFeature(new Feature(feature, result.trim()));

					System.out.println("\nfor " + feature + "--> extracted:: "
							+ result);
				}

			} catch (Exception e) {
				// The counter goes up once for each feature whose evaluation fails; the loop goes
				// on with the remaining features.
				addToHadoopCounter("NoXPathExtractionResults", 1);

				Logger.getLogger(XPathFeaturesExtractor.class.getName()).log(
						Level.SEVERE, "NoXPathExtractionResults", e);
			}

		}

		return results;
	}

	@Override
	protected void createInputSchema() {

		// Both lists are declared as String columns of the xpath family, the same columns extract
		// reads when a parameter is missing.
		this.addFeatureToInputSchema(XPATH_FAMILY, FEATURES_FEATURE,
				String.class);
		this.addFeatureToInputSchema(XPATH_FAMILY, XPATHS_FEATURE,
				String.class);

		// The features look like :
		// "Price$$Title$$listEstate$$moreInfo"

		this.addExpectedParameter(FEATURES_FEATURE, String.class.toString());

		this.addExpectedParameter(XPATHS_FEATURE, String.class.toString());
		
		this.addExpectedParameter("sourcedbUrl", String.class.getName());
		this.addExpectedParameter("sourcedbCluster", String.class.getName());
		this.addExpectedParameter("sourcedbCredentials", String.class.getName());

	}

	/**
	 * Left empty because extract adds the output features once it knows their names.
	 */
	@Override
	protected void createOutputSchema() {

	}

}
