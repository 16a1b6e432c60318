package net.alribex.forest.technique;

/**
 * Reprezintă informativitatea unui element al structurii, considerat prin
 * drumul său înspre rădăcina documentului.
 *
 * Informativitatea unui drum presupune 5 multiplicități: o dată se consideră
 * frecvența de apariție a tuturor semnificatorilor în acel drum.
 *
 * A doua dată se consideră frecvența tuturor cuvintelor (non-semnificatori)
 * din acel drum.
 *
 * A treia multiplicitate este frecvenţa cumulată a tuturor
 * semnificatorilor în întreg documentul. A patra multiplicitate reprezintă
 * frecventa cumulată a non-semnificatorilor din întreg documentul.
 *
 * A cincia multiplicitate reprezintă suma frecvenţelor semnificatorilor şi
 * non-semnificatorilor din întreg documentul.
 */
public class Informativeness extends Relevance {

    public Informativeness(int _xmultiplicity, int _ymultiplicity,
            int _Xmultiplicity, int _Ymultiplicity, double _xweights) {
        super(_xmultiplicity, _ymultiplicity, _Xmultiplicity, _Ymultiplicity, _xweights);
    }

    /**
     * Code-length gain from describing the element's terms as one mixed population instead of
     * splitting signifiers and other words by their document totals; any zero document total turns
     * the logarithms into Infinity or NaN.
     */
    @Override
    public double getUnexpectedness() {
        double cw = (xmultiplicity+ymultiplicity)*Math.log(Xmultiplicity+Ymultiplicity);
        double c = xmultiplicity*Math.log(Xmultiplicity)+ymultiplicity*Math.log(Ymultiplicity);
        return (cw-c);
    }

    /**
     * 1/(n+1) is computed in double arithmetic because n is a double; with n equal to 0 the square
     * root divides by zero.
     */
    @Override
    public double getJeffreysMinSimple() {
        return (1/(nmultiplicity+1))*((xmultiplicity+0.5)-Math.sqrt(((xmultiplicity+0.5)*(ymultiplicity+0.5))/(nmultiplicity)));
    }

    public double getBlockTfIdfNormalized() {
        return xweights/nmultiplicity;
    }
    
    @Override
    public boolean hasSignifiers() {
        return (xmultiplicity>0);
    }

    @Override
    public double getX() {
        return Xmultiplicity;
    }

    @Override
    public double getY() {
        return Ymultiplicity;
    }


    @Override
    public double getxmultiplicity() {
        return xmultiplicity;
    }

    @Override
    public double getymultiplicity() {
        return ymultiplicity;
    }

    
    /**
     * Product of the two measures; negative, zero, infinite or NaN products become 0.
     */
    @Override
    public double getRelevance() {
        double J = getJeffreysMinSimple();
        double U = getUnexpectedness();
        double info = J*U;
        if(info<=0 || Double.isInfinite(info) || Double.isNaN(info)) info = 0;
        return info;
    }
    public String toString() {
        return "\nx="+xmultiplicity+", y="+ymultiplicity+", n="+nmultiplicity+"\nX="+Xmultiplicity+", Y="+Ymultiplicity+", N="+Nmultiplicity
                +" \nJ="+getJeffreysMinSimple()+", U="+getUnexpectedness();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // With x=28, y=87, X=28, Y=267 the two parts are printed for inspection.
        Informativeness info = new Informativeness(28,87,28,267,0);
        System.out.println("J="+info.getJeffreysMinSimple()+", U="+info.getUnexpectedness());

    }

}
