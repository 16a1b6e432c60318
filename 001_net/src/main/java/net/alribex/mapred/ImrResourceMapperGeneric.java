package net.alribex.mapred;

import net.alribex.hbase.Resource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * Resource Mapper Generic class
 *
 * This class is to be used for jobs that need to process Resources
 *
 **/
public class ImrResourceMapperGeneric<MAP_KEY_OUT extends Writable, MAP_VALUE_OUT extends Writable> extends ImrMapperGeneric<Text, Resource, MAP_KEY_OUT, MAP_VALUE_OUT> {


}
