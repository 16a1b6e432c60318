/*
 * Static helpers that read resources and item lists from HBase-backed collections and run
 * full-text searches. `ResourceFetcher` issues one `Get` per URL, keyed by the host-reversed URL.
 * It reads only the columns of the given schemas and the version mode chosen by the timestamp, and
 * can follow 301/302/307 redirects stored in the fetched row. `ItemUrlFetcher` reads every version
 * of a source row's `items:url` cell and parses each as a timestamp and URL. It keeps those within
 * the time bounds, up to an optional count. Both fetchers close their collection's table in
 * `close`.
 */
package net.alribex.pipe;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alribex.commons.searching.BooleanQuery;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.RangeQuery;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.service.pipe.api.DataSourceType;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Normalizer;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class DataAccess {

	/**
	 * Only static members and nested classes; no instances.
	 */
	private DataAccess(){
	}
	
	/** Represents all versions and revisions of a resource */
	public final static Long TIMESTAMP_ALL = -1L;
	
	/** Represents the latest revision only */
	public final static Long TIMESTAMP_LATEST = null;
	
	/**
	 * -1 means no limit on the number of items per source.
	 */
	public final static Integer ITEMS_ALL = -1;
		
	public static class ResourceFetcher implements Closeable {
		
		/**
		 * Added only when following redirects, so the status code and raw header are fetched even
		 * when the caller's schemas omit them.
		 */
		private static final RowSchema REQUIRED_COLUMNS_FOR_FOLLOWING_REDIRECTS = new RowSchema();
		
		static{
			REQUIRED_COLUMNS_FOR_FOLLOWING_REDIRECTS.addQualifier("statusCode", "meta", String.class);
			REQUIRED_COLUMNS_FOR_FOLLOWING_REDIRECTS.addQualifier("httpHeader", "meta", byte[].class);
		}
		
		public final static List<String> REDIRECT_STATUS_CODES = Arrays.asList("301", "302", "307");

		private final static String LOCATION_HEADER = "Location:";

		public final static int MAX_REDIRECT_HOP = 5;

		private final ResourceColl resCol;
		/**
		 * One `Resource` reused for every call: each non-null `fetch` result, including after
		 * redirects, is this same object rewrapped with the newest `Result`.
		 */
		private final Resource cursor;
		/**
		 * Flattened pairs: each even index holds a family name and the next index its qualifier.
		 */
		private final List<byte[]> columns;
		private final boolean followRedirects;
		private final Canonicalizer canonicalizer;
		private final Normalizer normalizer;
		
		/**
		 * Sums `getWritableSize` of every non-empty `Result`, including each redirect hop.
		 */
		private long totalFetchSize = 0;
		
		private ResourceFetcher(ResourceColl resCol,
				List<RowSchema> schemaList, boolean followRedirects, Canonicalizer canonicalizer)
				throws IllegalAccessException, InstantiationException,
				IOException {
			this.resCol = resCol;
			cursor = resCol.createRow();
			this.followRedirects = followRedirects;
			this.canonicalizer = canonicalizer;

			int columnNum = 0;
			for (RowSchema schema : schemaList)
				columnNum += schema.getSchema().size();
			columns = new ArrayList<byte[]>();

			// When the given schemas hold no columns at all, the cursor's own schema is used
			// instead; this check runs before the redirect columns are added, so they do not
			// count.
			if (columnNum == 0) {
				schemaList = new ArrayList<RowSchema>(1);
				schemaList.add(cursor.getSchema());
			}
			
			if(followRedirects){
				// Copied before adding so the caller's list is left unchanged; a fixed-size list
				// from `Arrays.asList` would throw `UnsupportedOperationException` on `add`.
				schemaList = new ArrayList<RowSchema>(schemaList);
				schemaList.add(ResourceFetcher.REQUIRED_COLUMNS_FOR_FOLLOWING_REDIRECTS);
				normalizer = new Normalizer();
			}
			else
				normalizer = null;

			// Each qualifier adds two entries to `columns`, and each schema is also merged into
			// the cursor's schema so it can read those columns.
			for (RowSchema schema : schemaList) {
				for (String fn : schema.getFamilyNames()) {
					for (String qn : schema.getQualifierNames(fn)) {
						columns.add(Bytes.toBytes(fn));
						columns.add(Bytes.toBytes(qn));
					}
				}
				cursor.addToSchema(schema, false);
			}
		}

		/**
		 * Closes the collection's table; an `InterruptedException` is rethrown unchecked because
		 * `close` may only throw `IOException`.
		 */
		@Override
		public void close() throws IOException {
			try {
				resCol.closeHTable();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		
		/**
		 * Gets the total number of bytes fetched from HBase through this fetcher
		 */
		public long getTotalFetchSize(){
			return totalFetchSize;
		}

		public Resource fetch(String url, Long timestamp) throws Exception {
			return fetch(url, timestamp, 0);
		}

		private Resource fetch(String url, Long timestamp, int redirectHops) throws Exception {
			if (canonicalizer != null)
				url = canonicalizer.canonicalize(url);
			// The unreversed form is kept to resolve relative `Location` values and to detect a
			// redirect back to the same URL.
			String unreversedUrl = url;
			url = HostNameReverser.reverse(url);

			Get get = new Get(Bytes.toBytes(url));
			// -1 reads all versions, null the newest one, and any other value only the version
			// stored at exactly that timestamp; for example 1000 returns nothing if no cell has
			// timestamp 1000.
			if (timestamp == TIMESTAMP_ALL)
				get.setMaxVersions();
			else if (timestamp == TIMESTAMP_LATEST)
				get.setMaxVersions(1);
			else {
				get.setMaxVersions(1);
				get.setTimeStamp(timestamp);
			}

			for (int i = 0; i < columns.size(); i += 2)
				get.addColumn(columns.get(i), columns.get(i + 1));

			Result result = resCol.getTable().get(get);
			// An empty result returns null before the cursor or the fetched-size total is touched.
			if (result.isEmpty())
				return null;

			totalFetchSize += result.getWritableSize();
			cursor.wrapResult(result);
			
			if(!followRedirects)
				return cursor;
			else{
				//No support of redirects for * timestamp request
				if(timestamp == TIMESTAMP_ALL) return cursor;
				
				// Hops start at 0 and following continues while the count is at most 5. Calls at
				// hops 0 through 6 therefore make up to 7 fetches, and the call at hop 6 returns
				// without following.
				if(redirectHops > MAX_REDIRECT_HOP) return cursor;
				
				ResourceVersion version = cursor.getLatestRowVersion(ResourceVersion.class);
				if(version == null) return cursor;
				
				String statusCode = version.getQualifierValue("meta", "statusCode");
				if(statusCode == null) return cursor;
				
				byte[] httpHeader = version.getQualifierValue("meta", "httpHeader");
				if(httpHeader == null) return cursor;
				
				// The status code is trimmed and compared as a string, so only exactly "301",
				// "302" or "307" start redirect handling.
				if(!(REDIRECT_STATUS_CODES.contains(statusCode.trim()))) return cursor;
				BufferedReader reader = new BufferedReader(new StringReader(Bytes.toString(httpHeader)));
				
				String line;
				// Header lines are scanned in order for a case-sensitive `Location:` prefix; a
				// target that normalizes to the current URL is skipped and scanning goes on. The
				// first other target is fetched at the latest timestamp, even when the original
				// call named a specific one.
				while((line = reader.readLine()) != null){
					line = line.trim();					
					if(line.startsWith(LOCATION_HEADER)){
						String location = line.substring(LOCATION_HEADER.length(), line.length()).trim();
						String normalized = normalizer.normalize(unreversedUrl, location);
						if(!normalized.equals(unreversedUrl)){
							return fetch(normalized, TIMESTAMP_LATEST, redirectHops + 1);
						}
					}
				}
				
				// With no usable `Location` line the redirect response itself is returned.
				return cursor;
			}
		}
	}

	public final static ResourceFetcher createResourceFetcher(
			ResourceColl resCol, List<RowSchema> schemaList,
			boolean followRedirects, Canonicalizer canonicalizer) throws IllegalAccessException,
			InstantiationException, IOException {
		return new ResourceFetcher(resCol, schemaList, followRedirects, canonicalizer);
	}

	/**
	 * Redirects are not followed and no canonicalizer is used, so URLs are only host-reversed.
	 */
	public final static ResourceFetcher createResourceFetcher(
			ResourceColl resCol, List<RowSchema> schemaList)
			throws IllegalAccessException, InstantiationException, IOException {
		return new ResourceFetcher(resCol, schemaList, false, null);
	}

	public final static ResourceFetcher createResourceFetcher(
			ResourceColl resCol, RowSchema schema) throws IllegalAccessException,
			InstantiationException, IOException {
		// Wraps the single schema in a one-element list.
		return new ResourceFetcher(resCol, Arrays.asList(schema), false, null);
	}

	public static class ItemUrlFetcher implements Closeable {

		/**
		 * Each version of the `items:url` cell of a source row holds one item as `timestamp::url`.
		 */
		private static final byte[] ITEMS_CF = Bytes.toBytes("items");
		private static final byte[] URL_CN = Bytes.toBytes("url");
		private static final String TIMESTAMP_SEPERATOR = "::";
		private final ResourceColl sourceColl;

		private ItemUrlFetcher(ResourceColl sourceColl) {
			this.sourceColl = sourceColl;
		}

		public void close() throws IOException {
			try {
				sourceColl.closeHTable();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * 
		 * @param sourceUrl
		 *            The URL of the source whose items are fetched.
		 * @param startTime
		 *            The timestamp of the earliest item to be fetched. If null,
		 *            this is ignored.
		 * @param endTime
		 *            The timestamp of the latest item to be fetched. If null,
		 *            Long.MAX_VALUE will be used as the latest time stamp.
		 * @param itemsOfEachSource
		 *            The maximum number of item to be fetched for each source. null
		 *            means no limitation.
		 * @return The URLs of the fetched items.
		 */
		public List<String> fetch(String sourceUrl, Long startTime,
				Long endTime, Integer itemsOfEachSource) throws IOException, Exception {

			// Only the host is reversed here; unlike `ResourceFetcher`, no canonicalization is
			// applied.
			sourceUrl = HostNameReverser.reverse(sourceUrl);
			List<String> itemUrls = new ArrayList<String>();

			Get get = new Get(Bytes.toBytes(sourceUrl));
			get.addColumn(ITEMS_CF, URL_CN);

			// A count limit is passed to HBase only when there are no time bounds. With bounds,
			// all versions are read and counted after filtering, so items outside the range never
			// use up the limit.
			if (itemsOfEachSource == ITEMS_ALL)
				get.setMaxVersions();
			else if (itemsOfEachSource != null && startTime == null && endTime == null)
				get.setMaxVersions(itemsOfEachSource);
			else
				get.setMaxVersions();

			// Only the lower bound narrows the HBase time range; `endTime` is checked against the
			// parsed timestamp below.
			if (startTime != null)
				get.setTimeRange(startTime, Long.MAX_VALUE);

			Result res = sourceColl.getTable().get(get);
			// `list()` is null when no cell matched, which gives an empty list.
			if (res.list() == null)
				return itemUrls;

			for (KeyValue kv : res.list()) {
				String[] tokens = Bytes.toString(kv.getValue()).split(
						TIMESTAMP_SEPERATOR, 2);

				// Values with no separator or a literal `null` timestamp are skipped; any other
				// non-numeric timestamp makes `Long.valueOf` throw `NumberFormatException`, which
				// ends the fetch.
				if (tokens.length != 2 || tokens[0].equals("null"))
					continue;

				long timestamp = Long.valueOf(tokens[0]);
				// Both bounds are inclusive: an item whose timestamp equals `startTime` or
				// `endTime` is kept.
				if ((startTime != null && startTime > timestamp)
						|| (endTime != null && endTime < timestamp))
					continue;

				itemUrls.add(tokens[1]);

				// Stops once the limit is reached, keeping the first items in the order the
				// `Result` lists its cells.
				if (itemsOfEachSource != null && !ITEMS_ALL.equals(itemsOfEachSource)
						&& itemUrls.size() >= itemsOfEachSource)
					break;
			}
			return itemUrls;
		}
	}

	public final static ItemUrlFetcher createItemUrlFetcher(ResourceColl sourceColl) {
		return new ItemUrlFetcher(sourceColl);
	}

	/**
	 * Only these two stored fields are requested for each hit.
	 */
	private final static List<String> FIELDS_TO_FETCH = Arrays.asList("url",
			"timestamp");
	public final static int DEFAULT_BATCH_SIZE = 500;

	/**
	 * This method is used to search items.
	 * NB:Searching sources is not supported
	 * 
	 * @param sourceType
	 * @param batchSize
	 *            The number of rows to fetch per batch. If it is null,
	 *            {@code DEFAULT_BATCH_SIZE} is used.
	 * @return The search response.
	 */
	public static Response search(Searcher searcher, Query query,
			DataSourceType sourceType, Integer batchSize, Long startTime,
			Long endTime) throws Exception {

		// Time bounds are applied only to content sources, as a range on `timestamp` that must
		// match alongside the original query; a null bound is passed to `RangeQuery` as is. For
		// other source types the bounds are ignored.
		if (sourceType == DataSourceType.content
				&& (startTime != null || endTime != null)) {
			query = new BooleanQuery(BooleanQuery.Occur.MUST, query,
					BooleanQuery.Occur.MUST, new RangeQuery("timestamp",
							startTime, endTime));
		}
		SearchOption option = new SearchOption();
		// The batch size is the rows fetched per batch, with incremental scanning on; null falls
		// back to 500.
		option.setRowsToFetch(batchSize != null ? batchSize : DEFAULT_BATCH_SIZE);
		option.setFields(FIELDS_TO_FETCH);
		option.setIncrementalScan(true);

		return searcher.search(query, option);
	}
}
