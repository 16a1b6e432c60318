/*
 * Manual setup check that builds an ElasticSearchIndexer for one host and index. It prints the
 * document mapping and whether the index exists, and creates the index when it does not.
 */
package net.alribex.test;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.impl.MignifyResourceDocument;
import net.alribex.ftindex.impl.elastic.ElasticSearchIndexer;

public class TestESUtility {

    ElasticSearchIndexer resourceIndexer;

    public TestESUtility() {
        String hostName = "search-node.example";
        String clusterName = "elasticsearch";
        String index = "1millionnewv2";
        String type = "resource";
        // The same index name is passed for both index arguments, with MignifyResourceDocument as
        // the document class.
        resourceIndexer = new ElasticSearchIndexer(new String[]{hostName},
                clusterName, index, index, type, MignifyResourceDocument.class);
    }

    public void createIndex() {
        FTDocument doc = new MignifyResourceDocument();
        System.out.println("doc.getMapping(): " + doc.getMapping());
        System.out.println("resourceIndexer.indexExists(): " + resourceIndexer.indexExists());
        // Queries existence again instead of reusing the value printed above.
        if (!resourceIndexer.indexExists()) {
            resourceIndexer.createIndex();
        }
    }

    public void checkIndex() throws UnsupportedEncodingException, IOException {
    }

    public static void main(String[] args) {
        TestESUtility tes = new TestESUtility();
        tes.createIndex();
    }
}
