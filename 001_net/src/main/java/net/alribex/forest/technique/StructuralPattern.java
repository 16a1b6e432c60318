package net.alribex.forest.technique;

/**
 * 
 * This class represents a HTML element that characterizes the structural
 * components of a web document. Composed of a clue that identifies the 
 * element and its level in a DOM tree.
 * 
 * */
public class StructuralPattern {
        private String elemClue; // a localized XPath expression
        private int level; 
        /**
         * The short index is widened and stored as the int level.
         */
        public StructuralPattern(String clue, short idx){
            elemClue = clue;
            level = idx;
        }
        public int getLevel(){
            return level;
        }
        public String getElemClue(){
            return elemClue;
        }
        
   /**
    * Two patterns are equal when both clue and level match. They serve as map and set keys.
    */
   @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.elemClue != null ? this.elemClue.hashCode() : 0);
        hash = 97 * hash + this.level;
        return hash;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StructuralPattern other = (StructuralPattern) obj;
        if ((this.elemClue == null) ? (other.getElemClue() != null) : !this.elemClue.equals(other.getElemClue())) {
            return false;
        }
        if (this.level != other.getLevel()) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString(){
       return this.getElemClue()+", level="+level;
    }

}
