package net.alribex.service;

import java.io.StringWriter;

import org.junit.After;
import org.junit.Before;

import restlocal.MetaServices;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

/** A fresh stand-in of the platform's services for each test of a client. */
public abstract class StandInServicesTest {

	protected MetaServices services;

	@Before
	public void start() throws Exception {
		// A new instance is made for each test, so no stored data carries over between tests.
		services = new MetaServices();
	}

	@After
	public void stop() {
		// This runs even when a test fails.
		services.close();
	}

	/** The JSON the services send: JAXB in the natural notation, as the clients read it. */
	protected static String json(Object o) throws Exception {
		StringWriter out = new StringWriter();
		new JSONJAXBContext(JSONConfiguration.natural().build(), o.getClass()).createJSONMarshaller().marshallToJSON(o, out);
		return out.toString();
	}
}
