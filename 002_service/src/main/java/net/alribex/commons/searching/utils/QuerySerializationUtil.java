package net.alribex.commons.searching.utils;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;
import com.sun.jersey.api.json.JSONUnmarshaller;
import com.sun.jersey.json.impl.JSONMarshallerImpl;
import com.sun.jersey.json.impl.JSONUnmarshallerImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.alribex.commons.searching.Filter;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.QueryRoot;

/**
 * Converts Query objects and other JAXB-annotated objects to and from JSON using the Jersey
 * natural JSON notation.
 */
public class QuerySerializationUtil {
	
	/**
	 * List of classes that are always registered for serialization or de-serialization.
	 */
	public final static Class<?>[] CLASSES = { 
		Query.class,
		Filter.class
	};

	@SuppressWarnings({ "rawtypes" })
	private static <T> JAXBContext getContext() {
		return getContext(null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> JAXBContext getContext(Class<T> clazz) {
		// A fresh list is built each time so the shared CLASSES array is never changed by addAll.
		List<Class> classes = new ArrayList<Class>(Arrays.asList(CLASSES));
		
		if(clazz != null) {
			// clazz itself and its nested classes are added here.
			classes.add(clazz);
			List<Class> declaredClasses = Arrays.asList(clazz.getDeclaredClasses());
			classes.addAll(declaredClasses);
		}
		try {
			// A new JAXB context is built on every call, which repeats the annotation analysis for
			// each conversion.
			JAXBContext jaxbContext = new JSONJAXBContext(
					getJAXBConfiguration(), classes.toArray(new Class<?>[classes.size()]));
			return jaxbContext;
		} catch (JAXBException ex) {
			throw new RuntimeException("Failed to analyze class: " 
			                           + clazz
					                   + " for XML/JSON mapping. Check JAXB annotations.", ex);
		}
	}

	private static JSONConfiguration getJAXBConfiguration() {
		return JSONConfiguration.natural().build();
	}

	public static <T> String toJSON(T object) {
		// A null object throws NullPointerException here, before any marshalling.
		JAXBContext jaxbContext = getContext(object.getClass());
		StringWriter writer = new StringWriter();
		try {
			JSONMarshaller marshaller = new JSONMarshallerImpl(jaxbContext,
					getJAXBConfiguration());
			marshaller.marshallToJSON(object, writer);
		} catch (JAXBException ex) {
			throw new RuntimeException("Failed to convert into JSON.", ex);
		}
		return writer.toString();
	}

	public static <T> T toObject(String jsonObject, Class<T> clazz) {
		JAXBContext jaxbContext = getContext(clazz);
		StringReader reader = new StringReader(jsonObject);
		try {
			JSONUnmarshaller unmarshaller = new JSONUnmarshallerImpl(
					jaxbContext, getJAXBConfiguration());
			return unmarshaller.unmarshalFromJSON(reader, clazz);
		} catch (JAXBException ex) {
			throw new RuntimeException("Failed to convert into JSON.", ex);
		}
	}

	/**
	 * Serializes the query object in JSON. The serialized object will have 
	 * the following format.
	 * 
	 * <pre>
	 * {"query":
	 *   {
	 *     ....
	 *     ....,
	 *   }
	 * }
	 * </pre>
	 * 
	 * In addition to {@link QuerySerializationUtil#toJSON(Object)}, this 
	 * method will add query tag.
	 * 
	 * @param object Instance of {@link Query} object
	 * @return String JSON representation of the object.
	 */
	public static String toWrappedJSON(Query object) {
		// QueryRoot is not in CLASSES; the context knows it through @XmlSeeAlso on Query.
		JAXBContext jaxbContext = getContext();
		QueryRoot toMarshall = new QueryRoot(object);
		StringWriter writer = new StringWriter();
		try {
			JSONMarshaller marshaller = new JSONMarshallerImpl(jaxbContext,
					getJAXBConfiguration());
			marshaller.marshallToJSON(toMarshall, writer);
		} catch (JAXBException ex) {
			throw new RuntimeException("Failed to convert into JSON.", ex);
		}
		return writer.toString();
	}

	/**
	 * De-serializes the JSON encoded query object.
	 * 
	 * @param jsonObject String representation of the object.
	 * @return Instance of {@link Query} object
	 */
	public static Query fromWrappedJson(String jsonObject) {
		JAXBContext jaxbContext = getContext();
		StringReader reader = new StringReader(jsonObject);
		QueryRoot object = null;
		try {
			JSONUnmarshaller unmarshaller = new JSONUnmarshallerImpl(
					jaxbContext, getJAXBConfiguration());
			object = (QueryRoot) unmarshaller.unmarshalFromJSON(reader,
					QueryRoot.class);
		} catch (JAXBException ex) {
			throw new RuntimeException("Failed to convert into JSON.", ex);
		}
		// If the JSON has no query inside the wrapper, getQuery may return null and this method
		// then returns null.
		return (Query) object.getQuery();
	}
}
