/*
 * Scores a page's DOM path elements against its weighted signifier stems. The constructor stores
 * the weights and derives X and Y from the page's stem-to-terms map. The indexPathElements
 * variants then record, per structural pattern (clue and level), an occurrence count and a summed
 * positive score, and indexCommentsPathElements counts comment path patterns.
 * GlobalChannelAnalysis reads these maps through the getters, while clusterPossibleWrappers turns
 * them into finalists for this page alone. informativenessTest picks Informativeness or Coverage
 * as the measure.
 */
package net.alribex.forest.technique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.alribex.forest.util.DomElementIdentifier;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

import org.w3c.dom.Node;

public abstract class SignificantNodeElements {

    protected int X;
    protected int Y;

    protected boolean informativenessTest;

    protected HashMap<String, ArrayList<String>> allTermsOccOfDoc;
    protected HashMap<String, HashMap<String, ArrayList<String>>> indexedProcessingOnStrings;
    protected HashMap<String, Double> keywordsStemsWeighted;

    protected HashMap<StructuralPattern, Integer> strPatternNbOfTimes;
    protected HashMap<StructuralPattern, Double> strPatternInterest;

    protected HashMap<StructuralPattern, Integer> commentPatternNbOfTimes;
    protected HashMap<StructuralPattern, Double> commentPatternOfInterest;

    protected HashSet<String> blackList;


    public SignificantNodeElements(HashMap<String, ArrayList<String>> docTerms, LinkedHashSet<StemWithTerms> signifiers, TermsProcessing tp, boolean infoOrCov) {

        allTermsOccOfDoc = docTerms;
        informativenessTest = infoOrCov;
        indexedProcessingOnStrings = new HashMap<String, HashMap<String, ArrayList<String>>>();

        keywordsStemsWeighted = new HashMap<String, Double>();
        // The weights must be stored before setXY, which splits stems by membership in that map;
        // with null signifiers the map stays empty and X and Y stay 0.
        if (signifiers != null) {
            setStemmedKeywordsWeighted(signifiers);
            setXY();
        }

        this.strPatternInterest = new HashMap<StructuralPattern, Double>();
        this.strPatternNbOfTimes = new HashMap<StructuralPattern, Integer>();
        this.commentPatternNbOfTimes = new HashMap<StructuralPattern, Integer>();
        this.commentPatternOfInterest = new HashMap<StructuralPattern, Double>();

        blackList = new HashSet<String>();
    }

    protected void setStemmedKeywordsWeighted(LinkedHashSet<StemWithTerms> signifiers) {
        for (StemWithTerms swt : signifiers) {
            // A stem repeated in the set keeps the weight of its last occurrence in iteration
            // order.
            keywordsStemsWeighted.put(swt.getStem(), swt.getWeight());

        }
    }

    /**
     * X and Y count the term occurrences in the entire document
     * whose stems are, respectively are not, signifiers.
     */
    protected void setXY() {
        // X and Y are added to and never reset, so a second call doubles them. Example: {"run":
        // [run, running], "blue": [blue]} with signifier "run" gives X=2, Y=1.
        for (String stem : allTermsOccOfDoc.keySet()) {
            ArrayList<String> terms = allTermsOccOfDoc.get(stem);
            int nbOcc = terms.size();
            if (keywordsStemsWeighted.containsKey(stem)) {
                X += nbOcc;
            } else {
                Y += nbOcc;
            }
        }
    }


    protected void indexCommentsPathElements(ArrayList<DomElementIdentifier> commentsPath) {
        // Paths of one element or none are ignored; each element of a longer path adds 1 to its
        // (clue, level) pattern, so repeats within a path each count.
        if (commentsPath.size()>1) {
            for (DomElementIdentifier dei : commentsPath) {
                StructuralPattern sp = new StructuralPattern(dei.getElemClue(), dei.getLevel());
                if(this.commentPatternNbOfTimes.get(sp)==null) {
                    this.commentPatternNbOfTimes.put(sp, new Integer(1));
                } else {
                    this.commentPatternNbOfTimes.put(sp, this.commentPatternNbOfTimes.get(sp).intValue()+1);
                }
            }

        }
    }

    public HashSet<String> getBlackListed() {return blackList;}

    protected void indexPathElements(ArrayList<DomElementIdentifier> sdPath) {
        if (sdPath.size()>1) {

            for (DomElementIdentifier dei : sdPath) {
                if (!this.blackList.contains(dei.getElemClue())) {
                    StructuralPattern sp = new StructuralPattern(dei.getElemClue(), dei.getLevel());

                    // The count is recorded before the score, so every pattern in
                    // strPatternInterest also has a count, which clusterPossibleWrappers and
                    // GlobalChannelAnalysis rely on.
                    if (this.strPatternNbOfTimes.get(sp)==null) {
                        this.strPatternNbOfTimes.put(sp, new Integer(1));
                    } else {
                        this.strPatternNbOfTimes.put(sp, this.strPatternNbOfTimes.get(sp).intValue()+1);
                    }

                    double info = getInformativenessOfPatternHaving(dei.getTerms());
                    // Only positive scores are summed; a pattern scoring 0 keeps its count but
                    // gets no interest entry, so it never becomes a finalist.
                    if (info > 0) {
                        if (this.strPatternInterest.get(sp)==null) {
                            this.strPatternInterest.put(sp, info);
                        } else {
                              this.strPatternInterest.put(sp, info+this.strPatternInterest.get(sp).doubleValue());
                        }
                    }
                }
            }

        }

    }

    

    protected void indexPathElements(HashMap<DomElementIdentifier, Integer> sdPath) {
        // Unlike the list variant, a single-element map is accepted, the blacklist is not checked,
        // and both count and score are weighted by the element's occurrences on the page, e.g.
        // score 0.2 with 3 occurrences adds 0.6 and 3.
        if (sdPath.size()>=1) {
            for (DomElementIdentifier dei : sdPath.keySet()) {
                Integer nbOccPage = sdPath.get(dei);
                StructuralPattern sp = new StructuralPattern(dei.getElemClue(), dei.getLevel());
                if (this.strPatternNbOfTimes.get(sp)==null) {
                    this.strPatternNbOfTimes.put(sp, nbOccPage);
                } else {
                    this.strPatternNbOfTimes.put(sp, this.strPatternNbOfTimes.get(sp).intValue()+nbOccPage);
                }
                    double info = getInformativenessOfPatternHaving(dei.getTerms());
                    if (info > 0) {
                        if (this.strPatternInterest.get(sp)==null) {
                            this.strPatternInterest.put(sp, info*nbOccPage.intValue());
                        } else {
                              this.strPatternInterest.put(sp, info*nbOccPage.intValue()+this.strPatternInterest.get(sp).doubleValue());
                        }
                    }
                
            }

        }

    }


    protected double getInformativenessOfPatternHaving(HashMap<String, ArrayList<String>> elemTerms) {

         Relevance relevance = null;
        if (elemTerms != null) {
            double xscore = 0;

            int xmultiplicity = 0;
            int ymultiplicity = 0;

            // xscore adds a signifier's weight once per distinct stem, while x counts its
            // occurrences: {"run": [run, runs], "the": [the]} with run weighted 0.7 gives xscore
            // 0.7, x=2, y=1.
            for (String stem : elemTerms.keySet()) {
                int nbOccOfStem = elemTerms.get(stem).size();
                if (keywordsStemsWeighted.containsKey(stem)) {
                    xscore += keywordsStemsWeighted.get(stem).doubleValue();
                    xmultiplicity += nbOccOfStem;
                } else {
                    ymultiplicity += nbOccOfStem;
                }
            }
            // Informativeness scores against the page totals X and Y; Coverage divides the weight
            // sum by the number of signifier stems.
            if (informativenessTest) {
                relevance = new Informativeness(xmultiplicity, ymultiplicity, X, Y, xscore);
            }
            else {
                relevance = new Coverage(xscore, xmultiplicity, ymultiplicity, keywordsStemsWeighted.size());
            }
        } else {
            System.out.println("elem terms are null!");
        }
        // Null terms print a message and score 0.
        return relevance != null ? relevance.getRelevance() : 0;
    }

    public HashMap<StructuralPattern, Double> getStrPatternInterest() {
        return strPatternInterest;
    }

    public HashMap<StructuralPattern, Integer> getStrPatternNbOcc() {
        return strPatternNbOfTimes;
    }

    public HashMap<StructuralPattern, Integer> getCommentPatternNbOcc() {
        return commentPatternNbOfTimes;
    }


    public HashMap<Node, Integer> getSignificantLeafNodesWithNbOcc(HashSet<Node> textNodes, Set<String> sigs) {
        HashMap<Node,Integer> sigLeaves = new HashMap<Node,Integer>();
        for(Node leaf: textNodes) {
            // Nodes named "a" and whitespace-only text are skipped; every other leaf is kept, even
            // with a count of 0.
            if(!leaf.getNodeName().equals("a") && !leaf.getTextContent().trim().isEmpty()) {
                String leafText = leaf.getTextContent().toLowerCase();
                int howMany = 0;
                for(String sig: sigs) {
                    // Counts how many distinct signifiers occur as substrings of the lowercased
                    // text, not how often: text "Run runs" with signifiers {"run", "walk"} gives
                    // 1.
                    if(leafText.contains(sig)) {
                        howMany++;
                    }
                }
                sigLeaves.put(leaf, howMany);
            }
        }
        return sigLeaves;
    }

    /**
     * Builds the wrapper finalists of this page from the informative
     * structural patterns.
     * 
     * @return the wrapper finalists, with their informativeness scores
     *  and their numbers of occurrences
     */
    public ArrayList<SimpleWrapperElement> clusterPossibleWrappers() {
        ArrayList<SimpleWrapperElement> finalists = new ArrayList<SimpleWrapperElement>();
        for(StructuralPattern sp : strPatternInterest.keySet()) {
            // The count lookup never misses, because indexPathElements records each count before
            // its score.
            SimpleWrapperElement ge = new SimpleWrapperElement(sp, strPatternInterest.get(sp).doubleValue(), strPatternNbOfTimes.get(sp).intValue());
            finalists.add(ge);
        }
        return finalists;
    }

}
