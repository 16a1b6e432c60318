/*
 * Copies a jar from a Hadoop file system to a local temporary file, unpacks its entries into a
 * folder beside it, and returns URLs for the jar and each unpacked file. get3rdPartyJarFiles
 * fetches the jar and streams it to extract3rdPartyJar, which writes each entry through
 * resolveEntry so that no entry lands outside the target folder. The temporary jar and the
 * unpacked entries are registered for deletion when the JVM exits.
 */
package net.alribex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

public class ThirdPartyUtils {

    /**
     * extract all resources from a jar file.
     * <p/>
     * Parameters:
     * extractedJarPath - path folder of extracted jar file.
     * url - url of jar file.
     * return list of resources url(url of jar resource extracted).
     *
     * @throws IOException
     */
    public static List<URL> extract3rdPartyJar(String extractedJarPath, URL url) throws IOException {
        return extract3rdPartyJar(extractedJarPath, url.openStream());
    }

    /**
     * Returns one file URL per non-directory entry, in the order the entries appear in the jar;
     * directory entries only create folders and add nothing to the list.
     */
    public static List<URL> extract3rdPartyJar(String extractedJarPath,
                                               InputStream jarStream) throws IOException {
        List<URL> result = new ArrayList<URL>();
        File extractDir = new File(extractedJarPath);
        extractDir.mkdirs();
        JarInputStream jis = null;
        JarEntry jarEntry = null;
        OutputStream os = null;
        InputStream insideJarInput = null;
        try {
            jis = new JarInputStream(jarStream);
            while ((jarEntry = jis.getNextJarEntry()) != null) {
                if (jarEntry.isDirectory()) { // if its a directory, create it
                    File subDirPath = resolveEntry(extractDir, jarEntry.toString());
                    subDirPath.mkdirs();
                    // deleteOnExit deletes in reverse order of registration, so when a directory
                    // entry comes before its files, the files are removed first and the directory
                    // is empty by the time its turn comes.
                    subDirPath.deleteOnExit();
                    continue;
                }
                // read data from jar as stream and construct new file from this stream.
                // this way we can support both local file and remote url for jar file.
                byte[] b = new byte[2048];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len = 0;
                while ((len = jis.read(b)) > 0) {
                    out.write(b, 0, len);
                }
                insideJarInput = new ByteArrayInputStream(out.toByteArray());
                File extractedFile = resolveEntry(extractDir, jarEntry.getName());
                // Parent folders are created here because a file entry may appear without a
                // directory entry for its folder.
                extractedFile.getParentFile().mkdirs();
                os = new FileOutputStream(extractedFile);
                IOUtils.copy(insideJarInput, os);
                os.close();
                extractedFile.deleteOnExit();
                result.add(extractedFile.toURI().toURL());
                insideJarInput.close();
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                if (jis != null) {
                    jis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Both paths are made canonical, so ".." parts are resolved before the check. For example,
     * with folder /tmp/lib, "../x.jar" becomes /tmp/x.jar and throws, while "a/b.class" becomes
     * /tmp/lib/a/b.class and passes.
     */
    private static File resolveEntry(File extractDir, String entryName) throws IOException {
        File target = new File(extractDir, entryName);
        String dirPath = extractDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix stops a sibling such as /tmp/library from passing the prefix test
        // for /tmp/lib.
        if (!targetPath.equals(dirPath) && !targetPath.startsWith(dirPath + File.separator)) {
            throw new IOException("Jar entry is outside of the extraction directory: " + entryName);
        }
        return target;
    }

    public static List<URL> get3rdPartyJarFiles(String thirdPartyName, String path, Configuration config)
            throws IOException, ClassNotFoundException {
        List<URL> result = new ArrayList<URL>();

        File tmp = File.createTempFile(thirdPartyName, ".jar");
        //Se borra al ser cerrado el programa
        tmp.deleteOnExit();
        // use the standard socket factory for the file system connection
        config.set("hadoop.rpc.socket.factory.class.default",
                "org.apache.hadoop.net.StandardSocketFactory");
        // The socket factory setting above is written into the caller's Configuration, so it stays
        // set afterwards. The path is resolved against the default file system of that
        // configuration and copied without deleting the source.
        FileSystem fs = FileSystem.get(config);
        FileUtil.copy(fs, new Path(path), tmp, false, config);

        // Extraction goes to a folder named after thirdPartyName beside the temporary jar, for
        // example /tmp/foo123.jar extracts to /tmp/foo.
        String extractPath = tmp.getParent() + File.separator + thirdPartyName;
        List<URL> extractResources = ThirdPartyUtils.extract3rdPartyJar(extractPath, new FileInputStream(tmp));
        result.add(tmp.toURI().toURL());
        result.addAll(extractResources);
        return result;
    }
}
