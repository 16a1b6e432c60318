package net.alribex.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.alribex.mapred.WarcLoad;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

@Deprecated
public class HDFSUtils {

	private Configuration conf;
	private FileSystem fs;
	
	public HDFSUtils(Configuration theConf) throws IOException {
		conf = theConf;
		fs = FileSystem.get(conf);
	}

	class tautologicFilter implements PathFilter{
		@Override
		public boolean accept(Path path) {
			return true;
		}
	}

	static public PathFilter getWarcPathFilter() {
		return new PathFilter() {

			@Override
			public boolean accept(Path path) {
				if ( path.toString().endsWith( WarcLoad.fileSuffix ) )
					return true;
				return false;
			}
		};
	}
	
	
	
	/**
	 * gets all the files (not directories) on a given hdfs path
	 * @param strPath
	 * @param pf
	 * @param limit
	 * @return
	 * @throws IOException
	 */
	public List<Path> getListOfFiles(String strPath, PathFilter pf, int limit) throws IOException {
		int counter = 0;		
		Path path = new Path(strPath);
		if (!fs.exists(path)) {
			throw new IOException("Input path does not exist: " + strPath);
		}
		FileStatus [] listStatus = fs.listStatus( path, pf );
		
		// set of random row indexes to pick the output from (unordered)
		Set<Integer> rndRows = new HashSet<Integer>();		
		
		// Random sampling only happens when a positive limit is smaller than the listing;
		// otherwise every entry is a candidate.
		if ( limit < listStatus.length && limit > 0 )
			rndRows = Utils.initRandomRows(limit, listStatus.length) ;
		
		ArrayList<Path> listOfFiles = new ArrayList<Path>();
		int totCounter = 0;		
		for (FileStatus stat: listStatus) {
			// skip directories
			
			if ( !stat.isDir() )
				//if no  random rows were setup or this is the right row...
				if ( rndRows.isEmpty() || (rndRows.size()>0 && rndRows.contains(totCounter) ) ) { 					
					// Counting happens before the '$' check, so paths skipped for '$' still count
					// toward the limit and the result can be shorter than limit.
					counter++;
					//skip paths containing '$'
					if (!stat.getPath().toString().contains("$"))
						listOfFiles.add(stat.getPath());
				}
					
			// check the limit... we have enough files? forget about the rest
			if ( counter == limit ) 
				break;
						
			// totCounter indexes every listed entry, directories included, to match the indexes
			// chosen at random.
			totCounter++;
		}
		
		return listOfFiles;
	}

	public List<Path> getListOfFiles(String path) throws IOException {
		PathFilter filter = new tautologicFilter();
		return getListOfFiles(path, filter, Integer.MAX_VALUE);
	}
	
	public List<Path> getListOfFiles(String path, PathFilter filter) throws IOException {
		// This overload returns at most 100 files.
		return getListOfFiles(path, filter, 100);
	}

	
	
	public void removeHFiles(String outDir) throws IOException {		
		// The deletion is recursive: everything under outDir is removed.
		this.fs.delete(new Path(outDir), true);
		
	}
	
	
	public static void listSystemProperties() {
		
		Properties properties = System.getProperties();
		for (String propName : properties.stringPropertyNames()) {
			System.out.println(propName + ": " + properties.getProperty(propName));

		}
	}
	public boolean createDir(String dirName) {
		try {
			fs.mkdirs(new Path(dirName));
		} catch (IOException ex) {
			return false;
		}
		return true;
	}
}
