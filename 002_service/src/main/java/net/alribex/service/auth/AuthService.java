/*
 * Declares the authentication lookups: an API key's details, and the roles a key holds on one
 * named item of a domain within a cluster.
 */
package net.alribex.service.auth;

import java.util.EnumSet;

import net.alribex.service.Service;
import net.alribex.service.auth.api.ApiKeyInfo;

public interface AuthService extends Service {

	public static enum Domain {
		clusters, crawls, ingestions, collections, views
	};

	public static enum Role {
		create, read, write, delete, administration
	};

	public ApiKeyInfo getApiKeyInfo(String apiKeyId);

	public EnumSet<Role> getRoles(String apiKeyId, String cluterName,
			Domain domain, String name);

}
