package net.alribex.wrappers.structure;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import net.alribex.hbase.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A sample page of a source, by its URL, with the features annotated on it. Two samples are the
 * same page when their URLs are equal.
 */
public class SampleAnnotations {

	private static final Log LOG = LogFactory.getLog(SampleAnnotations.class);

	private String url;
	/**
	 * An annotation equal to one already held (same feature, XPath and type) is kept once.
	 */
	private final Set<Annotation> annotations = new HashSet<Annotation>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void add(Annotation annotation) {
		annotations.add(annotation);
	}

	public Set<Annotation> getAnnotations() {
		// This is the live set, so changes to it change this sample.
		return annotations;
	}

	/**
	 * Fetches the page into a new resource with one version stamped now; null when it cannot be
	 * fetched.
	 */
	public Resource getAsResource() {
		try {
			Resource resource = new Resource();
			// A null or malformed url throws here and, like any fetch failure, ends in the null
			// return.
			resource.setFromUrl(new URL(url));
			return resource;
		} catch (Exception ex) {
			// Failure is only logged, so callers must check for null.
			LOG.info("Sample page " + url + " could not be fetched: " + ex.getMessage());
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Identity is the URL only: samples with different annotations but the same URL are equal.
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		String otherUrl = ((SampleAnnotations) obj).url;
		return url == null ? otherUrl == null : url.equals(otherUrl);
	}
}
