/*
 * Groups instance strings under a concept name; the number of instances is the frequency used for
 * ordering.
 */
package net.alribex.semantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Concept implements Comparable<Concept>{

    private String name;
    private ArrayList<String> instances;
    
    public Concept (String n,ArrayList<String> signified){
        this.name = n;
        // The list is kept by reference, so addInstance also changes the caller's list.
        this.instances = signified;
    }
    public ArrayList<String> getInstances(){
        return this.instances;
    }
    
    public void addInstance(String properName){
        this.instances.add(properName);
    }
    
    public String getName(){
        return this.name;
    }
    
    public Integer getFrequency(){
        return this.instances.size();
    }
        
    @Override
    public int compareTo(Concept o) {
        // Orders by instance count, ascending; concepts with equal counts compare as 0.
        return this.getFrequency().compareTo(o.getFrequency());
    }
    
    /**
     * Sorts the given list in place, highest frequency first, and returns that same list; counts
     * 1, 3, 2 end up as 3, 2, 1.
     */
    ArrayList<Concept> sortByValue(ArrayList<Concept> lexemes){
         //sort by decreasing number of freq in the doc
        Comparator<Concept> comparator = Collections.reverseOrder();
        Collections.sort(lexemes, comparator);
        return lexemes;
    }
    
    @Override
    public String toString(){
        String aux="";
        Iterator<String> it = this.getInstances().iterator();
        while (it.hasNext()){
            // Every instance, including the last one, is followed by " , ".
            aux+=(it.next()+" , ");
        }
        return "\n-->concept name: " + this.getName() + ", with the frequency associated: " + this.getFrequency() + " -- and instances: "+aux;
    }
    
}
