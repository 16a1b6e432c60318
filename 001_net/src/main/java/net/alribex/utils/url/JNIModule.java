/*
 * Finds the platform's native URL library among this class's resources, copies it to a temporary
 * file and loads it with System.load. The static flag lets this happen only once. A failed attempt
 * throws and leaves the flag false, so the next load call tries again.
 */
package net.alribex.utils.url;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

class JNIModule {
  
  private static final String JNI_LIB_ARCH;
  private static final String JNI_LIB_PATH;
  private static final String JNI_LIB_PREFIX = "libUrlUtils";
  private static final String JNI_LIB_SUFFIX_LIST[] = { "so", "dylib" };
   
  static {
	  // For example, os.name "Mac OS X" and os.arch "x86_64" give "Mac_OS_X-x86_64", so the first
	  // resource tried is native/Mac_OS_X-x86_64/libUrlUtils.so, relative to this package.
	  JNI_LIB_ARCH = 
			  System.getProperty("os.name").replace(' ', '_') + '-' +
			  System.getProperty("os.arch").replace(' ', '_');  	  
	  JNI_LIB_PATH = "native/" + JNI_LIB_ARCH;
  }
  
  private static boolean loaded = false;
  
  public static synchronized void load()	{	  
	  if (loaded)
		  return;
	  
	  // find the JNI library assuming it was built properly
	  URL jniLib = null;
	  String jniLibSuffix = null;
	  for (String curJniLibSuffix : JNI_LIB_SUFFIX_LIST) {
		  jniLibSuffix = curJniLibSuffix;
		  String fullJniLibPath =
				  JNI_LIB_PATH + "/" +
				  JNI_LIB_PREFIX +	"." + jniLibSuffix;
		  jniLib = JNIModule.class.getResource(fullJniLibPath);		  
		  if (jniLib != null)
			  break;
	  }
	  if (jniLib == null)
		  throw new RuntimeException("Native module was not found.");
	  
	  // copy the JNI library to an accessible directory and load it
	  try {
		  InputStream in = jniLib.openStream();		  
		  // jniLibSuffix still holds the suffix that matched, because the loop breaks right after
		  // a hit.
		  File tempFile = File.createTempFile(JNI_LIB_PREFIX, jniLibSuffix);
		  OutputStream out = new FileOutputStream(tempFile);
		  IOUtils.copy(in, out);
		  in.close();
		  out.close();
		  System.load(tempFile.getCanonicalPath());
		  loaded = true;
		  tempFile.delete();
	  }
	  catch (Exception ex) {
		  throw new RuntimeException("Failed to load native module", ex);
	  }
  }
  
  // call load at class loading time 
  static {
      // This block must stay below the initializer of loaded, since static initializers run in
      // textual order; placed earlier, that initializer would reset loaded to false after a
      // successful load.
      load();
  }
  
}
