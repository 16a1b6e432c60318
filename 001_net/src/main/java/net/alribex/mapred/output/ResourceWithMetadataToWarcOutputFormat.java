/*
 * Output format whose values pair a Resource with metadata byte arrays keyed by version timestamp;
 * being Writable, these values can be serialized between tasks. getRecordWriter reads the contents
 * mode and metadata MIME type from the configuration. For each row version, the writer looks up
 * the metadata by that version's timestamp and writes the resource, the metadata, or both into the
 * base class's rolling WARC stream.
 */
package net.alribex.mapred.output;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ResourceWithMetadataToWarcOutputFormat extends AbstractWarcOutputFormat<ResourceWithMetadataToWarcOutputFormat.ResourceWithMetadata> {
	/**
	 * Configuration key holding a ContentsToWrite name; an unset key means resourceAndMetadata.
	 */
	public static final String CONTENTS_TO_WRITE = "im.platform.warcoutput.contents";
	/**
	 * Configuration key for the MIME type passed with metadata records; an unset key yields null.
	 */
	public static final String METADATA_MIME_TYPE = "im.platform.warcoutput.metadata.mimetype";

	public static enum ContentsToWrite {
		resourceOnly,
		metadataOnly,
		resourceAndMetadata;
	}

	/**
	 * Pairs one Resource with its metadata; write and readFields share one byte layout, so both
	 * must change together.
	 */
	public static class ResourceWithMetadata implements Writable {
		private Resource resource = new Resource();
		/**
		 * Keys are expected to equal the version timestamps the writer looks up.
		 */
		private Map<Long, byte[]> metadataMap = new HashMap<Long, byte[]>();

		public ResourceWithMetadata() {}

		public Resource getResource() {
			return resource;
		}

		public void setResource(Resource result) {
			this.resource = result;
		}

		public Map<Long, byte[]> getMetadataMap() {
			return metadataMap;
		}

		public void setMetadataMap(Map<Long, byte[]> metadataMap) {
			this.metadataMap = metadataMap;
		}

		/**
		 * Layout: resource bytes, an int entry count, then for each entry a long timestamp, an int
		 * length and the raw bytes, in the map's iteration order. With two entries of 3 and 5
		 * bytes, 4 + 2×12 + 8 = 36 bytes follow the resource.
		 */
		public void write(DataOutput out) throws IOException {
			resource.write(out);
			out.writeInt(metadataMap.size());
			for (Map.Entry<Long, byte[]> e : metadataMap.entrySet()) {
				out.writeLong(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
		}

		/**
		 * Fills the existing Resource and map in place; the map is cleared before reading so
		 * entries from an earlier value do not remain.
		 */
		public void readFields(DataInput in) throws IOException {
			resource.readFields(in);
			int size = in.readInt();
			metadataMap.clear();
			for (int i = 0; i < size; ++i) {
				long timestamp = in.readLong();
				int length = in.readInt();
				byte[] metadata = new byte[length];
				in.readFully(metadata);
				metadataMap.put(timestamp, metadata);
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ResourceWithMetadata [resource=");
			builder.append(resource);
			builder.append(", metadataMap=");
			builder.append(metadataMap);
			builder.append("]");
			return builder.toString();
		}

	}

	public class ResourceWithMetadataToWarcRecordWriter extends AbstractWarcFileRecordWriter<ResourceWithMetadata> {
		private final ContentsToWrite contentsToWrite;
		private final String metadataMimeType;

		public ResourceWithMetadataToWarcRecordWriter(TaskAttemptContext job, ContentsToWrite contentsToWrite, String metadataMimeType) {
			super(job);
			this.contentsToWrite = contentsToWrite;
			this.metadataMimeType = metadataMimeType;
		}

		@Override
		public void write(NullWritable notUsed, ResourceWithMetadata value) throws IOException, InterruptedException {
			Resource resource = value.getResource();
			Map<Long, byte[]> metadataMap = value.getMetadataMap();
			for (ResourceVersion version : resource.getRowVersions(ResourceVersion.class)) {
				// Null when there is no entry for this timestamp; the null is passed as it is to
				// the metadata-writing methods.
				byte[] metadata = metadataMap.get(version.getVersion().getTimestamp());
				switch (contentsToWrite) {
				case resourceAndMetadata:
					getWarcOutput().writeResourceWithMetadata(version, metadata, metadataMimeType);
					break;
				// This mode ignores the looked-up metadata and the MIME type.
				case resourceOnly:
					getWarcOutput().writeResource(version);
					break;
				case metadataOnly:
					getWarcOutput().writeMetadataOnly(version, metadata, metadataMimeType);
					break;
				}
			}
			// Clears the caller's resource after all of its versions have been written, so the
			// value is emptied by this call.
			resource.clearAllValues();
		}
	}

	/**
	 * Stored by enum name under CONTENTS_TO_WRITE and read back once when each writer is created.
	 */
	public static void setContentsToWrite(Configuration conf, ContentsToWrite contentsToWrite) {
		conf.setEnum(CONTENTS_TO_WRITE, contentsToWrite);
	}

	public static void setContentsToWrite(Job job, ContentsToWrite contentsToWrite) {
		setContentsToWrite(job.getConfiguration(), contentsToWrite);
	}

	public static void setMetadataMimeType(Configuration conf, String metadataMimeType) {
		conf.set(METADATA_MIME_TYPE, metadataMimeType);
	}

	public static void setMetadataMimeType(Job job, String metadataMimeType) {
		setMetadataMimeType(job.getConfiguration(), metadataMimeType);
	}

	@Override
	public RecordWriter<NullWritable, ResourceWithMetadata> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
		Configuration conf = job.getConfiguration();
		// Both settings are read per task attempt and fixed for the lifetime of that writer.
		ContentsToWrite contentsToWrite = conf.getEnum(CONTENTS_TO_WRITE, ContentsToWrite.resourceAndMetadata);
		String metadataMimeType = conf.get(METADATA_MIME_TYPE);
		return new ResourceWithMetadataToWarcRecordWriter(job, contentsToWrite, metadataMimeType);
	}

}
