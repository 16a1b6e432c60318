/*
 * Each get call joins the cluster and collection names with a newline into one cache key. On a
 * miss, the loader splits that key back, asks the collection service for the collection's info,
 * and builds a Canonicalizer from its rule names turned into a bitmap. setCollectionService must
 * be called before the first miss. Exceptions from the loader are unwrapped for callers.
 */
package net.alribex.cache.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.alribex.service.collection.CollectionService;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Rules;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

/**
 * Gives the URL canonicalizer of a collection, built from the canonicalization rules the
 * Collection service stores for it. Canonicalizers are cached per cluster and collection for an
 * hour.
 */
public class CanonicalizerProviderImpl {

	private static final int CACHE_CAPACITY = 100;
	private static final long CACHE_TTL = 3600000;

	private CollectionService collectionService;

	private final LoadingCache<String, Canonicalizer> canonicalizers = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
			.expireAfterWrite(CACHE_TTL, TimeUnit.MILLISECONDS).build(new CacheLoader<String, Canonicalizer>() {
				@Override
				public Canonicalizer load(String key) {
					// The limit of 2 keeps every later newline in the collection name, so
					// "a\nb\nc" gives cluster "a" and collection "b\nc".
					String[] clusterAndCollection = key.split("\n", 2);
					if (collectionService == null) {
						throw new IllegalStateException("No collection service set");
					}
					CollectionInfo info = collectionService.getCollectionInfo(clusterAndCollection[0], clusterAndCollection[1]);
					if (info == null) {
						throw new IllegalArgumentException("CollectionService - Unknown collection. Cluster: " + clusterAndCollection[0]
								+ " Collection: " + clusterAndCollection[1]);
					}
					return new Canonicalizer(Rules.fromNamesToBitmap(info.getUrlCanonicalizationRules()));
				}
			});

	public void setCollectionService(CollectionService collectionService) {
		this.collectionService = collectionService;
	}

	/**
	 * @throws IllegalArgumentException for a collection the service does not know
	 */
	public Canonicalizer get(String clusterName, String collectionName) {
		try {
			return canonicalizers.get(clusterName + "\n" + collectionName);
		} catch (ExecutionException ex) {
			throw new IllegalStateException(ex.getCause());
		} catch (UncheckedExecutionException ex) {
			// Guava wraps the loader's runtime exceptions in UncheckedExecutionException.
			// Rethrowing the cause gives callers the documented IllegalArgumentException itself.
			if (ex.getCause() instanceof RuntimeException) {
				throw (RuntimeException) ex.getCause();
			}
			throw ex;
		}
	}
}
