/*
 * Reads a file name, a directory path and a file type from the pipe's data and opens an HDFS file
 * at that location. The file system comes from the Hadoop configuration given at construction. The
 * pipe name is the file name.
 */
package net.alribex.views.outputpipe;

import java.io.IOException;
import java.util.HashMap;

import net.alribex.hbase.IMHBaseException;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.HdfsFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Ouput action to put a feature into the HDFS
 */
public class FileOutputPipe extends OutputPipe {
    /**
     * Keys looked up in the data map passed to initFromData.
     */
    static String FILE_NAME = "fileName";
    static String FILE_PATH = "filePath";
    static String FILE_TYPE = "fileType";

    static String TEXT_FILE = "text";

    String fileName;
    String filePath;
    String fileType;

    HdfsFile file;

    protected FileOutputPipe(String theName, Configuration config) {
        super(theName, config);
    }

    @Override
    public void initFromData(HashMap<String, String> data) {
        // All three keys are required, and a missing one fails before any file is opened.
        if (!data.containsKey(FILE_NAME) || !data.containsKey(FILE_PATH)
                || !data.containsKey(FILE_TYPE)) {
            throw new IMHBaseException("Missing parameter for File Ouput Type");
        }
        if (data.containsKey(FILE_NAME)) {
            fileName = data.get(FILE_NAME);
        }
        if (data.containsKey(FILE_PATH)) {
            filePath = data.get(FILE_PATH);
        }
        if (data.containsKey(FILE_TYPE)) {
            fileType = data.get(FILE_TYPE);
        }

        try {
            // Path(filePath, fileName) resolves the name under the directory, for example "out"
            // and "a.txt" give out/a.txt.
            file = new HdfsFile(FileSystem.get(configuration), new Path(
                    filePath, fileName));
        } catch (IOException ex) {
            // The IOException is turned into the project's exception, keeping only its message.
            throw new IMHBaseException("Error when trying to open " + filePath
                    + "/" + fileName + ": " + ex.getMessage());
        }
    }

    @Override
    public void flushResult() {
    }

    @Override
    public String getPipeName() {
        return fileName;
    }

    @Override
    public RowSchema getSchema() {
        return new RowSchema();
    }

}
