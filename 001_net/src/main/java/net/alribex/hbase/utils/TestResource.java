/*
 * A manual check, run from main, that adds a RowSchema with three String qualifiers, two in family
 * test_cfA and one in test_cfB, to a new Resource through addToSchema.
 */
package net.alribex.hbase.utils;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;

@Deprecated
public class TestResource {
    
    public void testAddToSchema() throws IOException
    {
        Resource res = new Resource();
        RowSchema addOn = new RowSchema();
        addOn.addQualifier("test_q1", "test_cfA", String.class);
        addOn.addQualifier("test_q2", "test_cfA", String.class);
        addOn.addQualifier("test_q3", "test_cfB", String.class);
        
        res.addToSchema(addOn);
    }
    
    public static void main(String[] args) throws IOException
    {
        TestResource tr = new TestResource();
        tr.testAddToSchema();
    }
}
