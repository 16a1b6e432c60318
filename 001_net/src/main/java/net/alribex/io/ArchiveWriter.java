package net.alribex.io;

import java.io.Closeable;
import java.io.IOException;

import net.alribex.hbase.ResourceVersion;

/**
 * Interface for writing an Archival file format
 */
public interface ArchiveWriter extends Closeable {

	/**
	 * Initialize the writer with a HDFS file path
	 */
	public void init(String filePath) throws IOException;

	/**
	 * Write Resource.
	 */
	public void writeResource(ResourceVersion res) throws IOException;
}
