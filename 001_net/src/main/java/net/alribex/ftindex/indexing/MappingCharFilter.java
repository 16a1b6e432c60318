/*
 * Named char filter that carries mapping strings.
 */
package net.alribex.ftindex.indexing;

import java.util.Arrays;

public class MappingCharFilter extends CharFilter implements CharFilter.hasUniqueName {
	private final String name;
	private final String[] mappings;

	public MappingCharFilter(String name, String[] mappings) {
	  this.name = name;
	  // Copied so the caller's later edits do not reach the filter; getMappings returns this same
	  // array.
	  this.mappings = Arrays.copyOf(mappings, mappings.length); 
	}

  public String getName() {
    return this.name;
  }

  public String[] getMappings() {
    return this.mappings;
  }
  
}
