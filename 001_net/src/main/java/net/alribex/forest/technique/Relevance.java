/*
 * Base for scores of a path element, built from x and y (signifier and other term occurrences in
 * the element), n = x + y, document-wide X, Y and N = X + Y, and a signifier weight sum;
 * subclasses define getRelevance.
 */
package net.alribex.forest.technique;

public abstract class Relevance {

    protected double xmultiplicity;
    protected double ymultiplicity;
    protected double nmultiplicity;

    protected double xweights;
    
    protected double Xmultiplicity;
    protected double Ymultiplicity;
    protected double Nmultiplicity;

    public abstract double getRelevance();
    

    public Relevance(int _xmultiplicity, int _ymultiplicity,
            int _Xmultiplicity, int _Ymultiplicity, double xscore) {

        xmultiplicity = _xmultiplicity;
        ymultiplicity = _ymultiplicity;
        nmultiplicity = _xmultiplicity+_ymultiplicity;

        Xmultiplicity = _Xmultiplicity;
        Ymultiplicity = _Ymultiplicity;
        Nmultiplicity = _Xmultiplicity+_Ymultiplicity;
        xweights = xscore;

    }
    
        /**
         * Sets only the weight sum and n; x, y, X, Y and N stay 0.0.
         */
        public Relevance(double xscore, int _xmultiplicity, int _ymultiplicity) {
            xweights = xscore;
            nmultiplicity = _xmultiplicity+_ymultiplicity;
    }
    
    public double getUnexpectedness() {

        // Computes n·ln(X+Y) − x·ln X − y·ln Y; with the counts in main (x=28, y=87, X=28, Y=267)
        // this is about 654.0 − 579.4 ≈ 74.6.
        double cw = (xmultiplicity+ymultiplicity)*Math.log(Xmultiplicity+Ymultiplicity);
        double c = xmultiplicity*Math.log(Xmultiplicity)+ymultiplicity*Math.log(Ymultiplicity);
        return (cw-c);
    }

    public double getJeffreysMinSimple() {
        // nmultiplicity is a double, so 1/(n+1) is not integer division; for the counts in main,
        // n=115 and J ≈ (28.5 − √(28.5·87.5/115)) / 116 ≈ 0.206.
        return (1/(nmultiplicity+1))*((xmultiplicity+0.5)-Math.sqrt(((xmultiplicity+0.5)*(ymultiplicity+0.5))/(nmultiplicity)));
    }

    public boolean hasSignifiers() {
        return (xmultiplicity>0);
    }

    public double getX() {
        return Xmultiplicity;
    }

    public double getY() {
        return Ymultiplicity;
    }


    public double getxmultiplicity() {
        return xmultiplicity;
    }

    public double getymultiplicity() {
        return ymultiplicity;
    }

    public double getXweight() {
        return xweights;
    }
    
  
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Informativeness info = new Informativeness(28,87,28,267,0);
        System.out.println("J="+info.getJeffreysMinSimple()+", U="+info.getUnexpectedness());

    }

}
