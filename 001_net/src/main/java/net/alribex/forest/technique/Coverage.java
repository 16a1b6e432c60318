package net.alribex.forest.technique;

/**
 * Represents the quantity of signifiers found in a string.
 */
public class Coverage extends Relevance{

    private int conceptualSphereSize;

    public Coverage(double xscore,int _xmultiplicity, int _ymultiplicity, int nbOfSignifiers) {
        super(xscore, _xmultiplicity, _ymultiplicity);
        this.conceptualSphereSize = nbOfSignifiers;
    }

    public double getRelevance() {
        // Share of the signifier weight per signifier of the page; with zero signifiers the
        // division gives Infinity or NaN, and the next check maps both to zero.
        double coverage = xweights/conceptualSphereSize;
        if(coverage<=0 || Double.isInfinite(coverage) || Double.isNaN(coverage)) coverage = 0;
        return coverage;
    }

    /**
     * Divides by the number of all term occurrences in the element, so an element with no terms
     * yields NaN or Infinity.
     */
    public double getBlockTfIdfNormalized() {
        return xweights/nmultiplicity;
    }
    
    public String toString() {
        return "\nxweight="+getXweight();
    }

}
