/*
 * Holds fixed cluster and collection names for subclasses of the JAXB REST client. The
 * three-argument constructor passes failOnError up, and the two-argument one uses the superclass's
 * no-argument constructor.
 */
package net.alribex.service;

public abstract class AbstractRestCollectionJAXBClient extends AbstractRestJAXBClient {

	protected final String cluster;
	protected final String collection;

	public AbstractRestCollectionJAXBClient(String cluster, String collection) {
		this.cluster = cluster;
		this.collection = collection;
	}
	
	public AbstractRestCollectionJAXBClient(String cluster, String collection, boolean failOnError) {
		super(failOnError);
		this.cluster = cluster;
		this.collection = collection;
	}
}
