/*
 * Path filter that accepts every path it is given, so nothing is excluded.
 */
package net.alribex.utils;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class TautologicFilter implements PathFilter {

    @Override
    public boolean accept(Path path) {
        return true;
    }

}
