/*
 * Base for named analyzers. Its indexing and search hooks return their input unchanged unless a
 * subclass overrides them, and toString yields the name.
 */
package net.alribex.ftindex.indexing;

public abstract class Analyzer {

	private final String name;
	
	public Analyzer(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}
  
  public String analyzeForIndexing(String stringToIndex) {
    return stringToIndex;
  }

  public String analyzeForSearch(String queryStr) {
    return queryStr;
  }
  


  @Override
  public String toString() {

    return name;
  }
}
