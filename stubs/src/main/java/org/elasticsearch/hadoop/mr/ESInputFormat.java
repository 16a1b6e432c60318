// Stand-in, not platform code: the old name of elasticsearch-hadoop's input format (used by
// net.alribex.mapred.ESMapRed), which no registry serves any more; it hands everything on to
// the served EsInputFormat.
package org.elasticsearch.hadoop.mr;

public class ESInputFormat<K, V> extends EsInputFormat<K, V> {
}
