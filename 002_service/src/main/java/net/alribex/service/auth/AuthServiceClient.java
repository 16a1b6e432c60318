/*
 * Implements AuthService as a REST client: each lookup passes a response class, a path template
 * and the template's values to the inherited doGetJson, with paths relative to BASE_URI.
 */
package net.alribex.service.auth;

import java.util.EnumSet;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.auth.api.ApiKeyInfo;
import net.alribex.service.auth.api.Roles;

public class AuthServiceClient extends AbstractRestJAXBClient implements
		AuthService {

	public static final String BASE_URI = "/meta/auth";
	public static final String KEY_URI = "/keys/{apiKeyId}";
	public static final String ROLES_URI = "/roles/{apiKeyId}/{clusterName}/{domain}/{name}";

	/**
	 * Registers the two response types the lookups read.
	 */
	public static final JAXBContext JAXB_CONTEXT = USE(ApiKeyInfo.class,
			Roles.class);

	@Override
	protected String baseUri() {
		return BASE_URI;
	}

	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	public ApiKeyInfo getApiKeyInfo(String apiKeyId) {
		return doGetJson(ApiKeyInfo.class, KEY_URI, apiKeyId);
	}

	@Override
	public EnumSet<Role> getRoles(String apiKeyId, String cluterName,
			Domain domain, String name) {
		// Domain's default toString gives the constant name, so Domain.crawls fills the domain
		// segment as crawls.
		Roles roles = doGetJson(Roles.class, ROLES_URI, apiKeyId,
				cluterName, domain.toString(), name);
		return roles.getRoles();
	}



}
