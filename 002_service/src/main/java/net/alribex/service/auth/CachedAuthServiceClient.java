package net.alribex.service.auth;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.MalformedURLException;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.alribex.service.auth.api.ApiKeyInfo;

/**
 * Caching wrapper around another AuthService; both lookups share one cache of at most 1000
 * entries, keyed by a prefixed string.
 */
public class CachedAuthServiceClient implements AuthService {

	private static final String PREFIX_SEPERATOR = "::";

	private final LoadingCache<String, Object> cache;

	public CachedAuthServiceClient(AuthService service, long refreshMs,
			long expireMs) throws MalformedURLException {

		// Entries older than refreshMs are reloaded on their next read, and entries older than
		// expireMs are dropped; with refreshMs below expireMs, a stale value can be served while
		// it is being refreshed.
		this.cache = CacheBuilder.newBuilder().maximumSize(1000)
				.refreshAfterWrite(refreshMs, TimeUnit.MILLISECONDS)
				.expireAfterWrite(expireMs, TimeUnit.MILLISECONDS)
				.build(new AuthCacheLoader(service));
	}

	@Override
	public ApiKeyInfo getApiKeyInfo(String apiKeyId) {
		try {
			return (ApiKeyInfo) this.cache.get(CachePrefix.KEY_INFO
					.getKey(apiKeyId));
		} catch (ExecutionException e) {
			throw new IllegalArgumentException(
					"Could not load value from cache", e);
		}
	}

	@Override
	public EnumSet<Role> getRoles(String apiKeyId, String clusterName,
			Domain domain, String name) {
		try {
			@SuppressWarnings("unchecked")
			EnumSet<AuthService.Role> roles = (EnumSet<Role>) this.cache
					.get(CachePrefix.ROLES.getKey(apiKeyId, clusterName,
							domain.toString(), name));
			return roles;
		} catch (ExecutionException e) {
			throw new IllegalArgumentException(
					"Could not load value from cache", e);
		}
	}
	
	private static class AuthCacheLoader extends CacheLoader<String, Object> {

		private final AuthService service;
		
		public AuthCacheLoader(AuthService service) {
			super();
			this.service = service;
		}

		@Override
		public Object load(String key) throws Exception {
			// A roles key splits into at most five parts, so its name, the last identifier, stays
			// whole even if it contains "::" or is empty; the earlier identifiers are assumed to be
			// without "::".
			String[] parts = CachePrefix.getKeyParts(key);
			// The first part is always the enum constant name written by getKey.
			CachePrefix prefix = CachePrefix.valueOf(parts[0]);
			switch(prefix){
			case KEY_INFO:
				return service.getApiKeyInfo(parts[1]);
			case ROLES:
				// parts[3] holds Domain.toString(), which for these enum constants is their name,
				// so valueOf turns it back into the same Domain.
				return service.getRoles(parts[1], parts[2], Domain.valueOf(parts[3]), parts[4]);
			default:
				throw new RuntimeException("Unhandled cache prefix: " + prefix);
			}
		}

	}

	private static enum CachePrefix {
		KEY_INFO, ROLES;

		/**
		 * Joins the prefix name and each identifier with "::"; with no identifiers the key is just
		 * the prefix name.
		 */
		public String getKey(String... identifier) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.name());
			for (String id : identifier) {
				sb.append(PREFIX_SEPERATOR);
				sb.append(id);
			}
			return sb.toString();
		}

		public static String[] getKeyParts(String key) {
			// String.split takes a regular expression; "::" has no special characters, so it
			// splits literally. With a limit, an empty last identifier is kept as an empty part.
			return key.split(PREFIX_SEPERATOR, 5);
		}
	}
}
