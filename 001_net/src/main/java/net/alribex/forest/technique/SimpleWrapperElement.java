/*
 * Stores a clue and level copied from a StructuralPattern, along with an occurrence count and an
 * optional info measure, and derives two relevance scores from them. Forest relevance is
 * nbOcc*info*level: with 3 occurrences, info 0.5 and level 4 it is 6.0. Comment relevance is
 * level*nbOcc, so the same element scores 12.0. equals and hashCode both use only occurrences,
 * level and clue, while compareTo also ranks by info measure.
 */
package net.alribex.forest.technique;

/**
 * 
 * This class represents an informative wrapper element of a website.
 * */
public class SimpleWrapperElement implements Comparable<SimpleWrapperElement>{
     private int nbOcc;//number of times it is present
     private int level;
     private String elemClue; // a localized XPath expression
     private double infoMeasure;
     public SimpleWrapperElement(StructuralPattern sp, double info, int occ){
         infoMeasure = info;
         elemClue = sp.getElemClue();
         level = sp.getLevel();
         nbOcc = occ;
     }
     /**
      * The info measure keeps its default of 0.0, so forest relevance is 0. Such elements are then
      * ordered by level, then occurrences, then clue.
      */
     public SimpleWrapperElement(StructuralPattern sp, int occ){
         elemClue = sp.getElemClue();
         level = sp.getLevel();
         nbOcc = occ;
     }  
     /**
      * Builds the query by prefixing "/" to the clue as stored and appending "]".
      */
     public String getSimpleXPathQuery(){
         return "/"+elemClue+"]";
     }
     public double getInfoMeasure(){
         return infoMeasure;
     }
     public double getForestRelevance(){
         return nbOcc*infoMeasure*level;
     }
     public Double getCommentRelevance(){
         // The int product is computed before boxing, so level 4 and 3 occurrences give 12.0.
         return new Double(level*nbOcc);
     }
     public String getElemClue(){
         return elemClue;               }
     public int getLevel(){
         return level;
     }
     public int getnbOcc(){
         return nbOcc;
     }
     @Override
      public boolean equals(Object obj) {
       if (obj == null) {
            return false;
       }
      if (getClass() != obj.getClass()) {
             return false;
      }
      final SimpleWrapperElement other = (SimpleWrapperElement) obj;
      if (this.nbOcc != other.getnbOcc()) {
          return false;
      }
      if (this.level != other.getLevel()) {
          return false;
      }
      if ((this.elemClue == null) ? (other.getElemClue() != null) : !this.elemClue.equals(other.getElemClue())) {
          return false;
        }
       return true;
}

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + this.nbOcc;
        hash = 67 * hash + this.level;
        hash = 67 * hash + (this.elemClue != null ? this.elemClue.hashCode() : 0);
        return hash;
    }

     @Override
     public String toString(){
       return elemClue+", level="+level+", nrOcc="+nbOcc+", info="+infoMeasure+"\n";
    }

    /**
     * Orders by descending info measure, and on equal measure the higher level comes first. It
     * returns 0 only when measure, level, occurrences and clue are all equal, so sorted sets never
     * merge two distinct elements as duplicates.
     */
    @Override
    public int compareTo(SimpleWrapperElement o) {
        double thisScore = this.getInfoMeasure();
        double otherScore = o.getInfoMeasure();
        // The arguments are swapped to give descending order, e.g. a measure of 0.8 sorts before
        // 0.3.
        int c = Double.compare(otherScore, thisScore);
        if(c != 0)
            return c;
        if(this.level != o.getLevel())
            return this.level < o.getLevel() ? 1 : -1;
        // With measure and level tied, more occurrences come first, e.g. 5 before 2.
        if(this.nbOcc != o.getnbOcc())
            return this.nbOcc < o.getnbOcc() ? 1 : -1;
        // A null clue sorts before any non-null clue. Two null clues compare as equal.
        if(this.elemClue == null)
            return o.getElemClue() == null ? 0 : -1;
        if(o.getElemClue() == null)
            return 1;
        return this.elemClue.compareTo(o.getElemClue());
    }
}
