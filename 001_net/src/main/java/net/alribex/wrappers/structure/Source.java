/*
 * Groups a named website's annotated sample pages and derives two things from them: the XPath
 * annotated most often for each feature, and one representative structural fingerprint. Samples
 * and relaxed annotations are held in hash sets, so adding an element equal to one already held
 * changes nothing. The getters return those live sets, not copies. getMinGenericFingerprint
 * fingerprints every stored version of each sample's resource with one extractor created per
 * Source, and CommonStructureFingerprint then picks the fingerprint closest to all the others.
 */
package net.alribex.wrappers.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.alribex.extraction.impl.StructureMinHashShingleExtractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/*
 * We define a source as a collection of 
 * 1. sample pages augmented with template annotations that motivate the extraction from all pages of the website
 * 2. a fingerprint that characterize the structure of all pages of the website
 */
 
 
public class Source {
	
	private 	final String 			sourceName;
	private 	final Set<SampleAnnotations> 	samples;
	private  final HashSet<Annotation> relaxedAnnotations;
        /**
         * Built once in the constructor and reused for every version fingerprinted in
         * getMinGenericFingerprint.
         */
        StructureMinHashShingleExtractor extractor;
	  
	public Source(String name){
            sourceName = name;
            samples = new HashSet<SampleAnnotations>();
            relaxedAnnotations = new HashSet<Annotation>();
            // Configuration's no-argument constructor loads Hadoop's default resources from the
            // classpath, so building a Source needs Hadoop available.
            extractor = new StructureMinHashShingleExtractor("forMedianFingerprint", new Configuration());
	}
	
	public String getName(){
            return sourceName;
	}
	
	public Set<SampleAnnotations> getSamples(){
            return samples;
	}
	
	public void add(SampleAnnotations samplePage){
            samples.add(samplePage);
	}
        
        public void addRelaxed(Annotation annotation){
            relaxedAnnotations.add(annotation);
        }
        
        public HashSet<Annotation> getRelaxedFeatures(){
            return relaxedAnnotations;
        }
	
	/*
	 * Selects the representative annotation for each feature of the website:
	 * for every feature found in the sample pages, the XPath annotated most often is kept.
	 */
	public HashSet<Annotation> getRepresentativeFeatures(){

            HashSet<Annotation> representative = new HashSet<Annotation>();
            
            // Holds the same keys as featureXPathCount and drives the selection loop below.
            Set<String> features= new HashSet<String>();
            // feature -> (XPath -> number of annotations)
            Map<String,Map<String,Integer>> featureXPathCount = new HashMap<String,Map<String,Integer>>();
            
            for(SampleAnnotations page:samples){
                Set<Annotation> annotations = page.getAnnotations();
                for(Annotation annotation:annotations){
                    features.add(annotation.getFeature());
                    Map<String,Integer> countMap = featureXPathCount.get(annotation.getFeature());
                    if(countMap==null){
                        countMap = new HashMap<String, Integer>();
                        featureXPathCount.put(annotation.getFeature(), countMap);
                    }
                    // The count starts at 1 and adds any earlier tally. For example, the same
                    // XPath annotated for one feature on three pages ends at 3.
                    int count = 1;
                    String annotatedPath = annotation.getXPath();
                    if(countMap.containsKey(annotatedPath))
                        count += countMap.get(annotatedPath);
                    
                    countMap.put(annotation.getXPath(), count);
                }
            }
            
            //find most selected annotation
            
            for(String feature:features){
                Map<String,Integer> xPathCounts = featureXPathCount.get(feature);
                String maxXPath = null;
                
                // Strict > keeps the first maximum met in HashMap order when counts tie. If two
                // XPaths were each annotated twice, whichever the map yields first wins.
                int maxCount = Integer.MIN_VALUE;
                for(Map.Entry<String,Integer> entry:xPathCounts.entrySet()){
                    Integer value = entry.getValue();
                    if(value > maxCount){
                        maxCount = value;
                        maxXPath = entry.getKey();
                    }
                } 
                
                // The result carries only the feature and its winning XPath; nothing else from the
                // sampled annotations is set.
                Annotation annotation = new Annotation();
                annotation.setFeature(feature);
                annotation.setXPath(maxXPath);
                representative.add(annotation);
            }
            
		return representative;
	}
	
        
	/**
	 * Samples whose resource is null are skipped. An exception raised for one sample is printed
	 * and that sample is dropped, so the result may rest on fewer pages than getSamples holds.
	 */
	public String getMinGenericFingerprint() throws Exception{
            
            String genericFingerprint=null;
            
            ArrayList<String> fingerprints = new ArrayList<String>();
            // Counts samples that have a resource, not fingerprints. A resource with no versions
            // still counts, and if no fingerprints are gathered at all, the empty list reaches
            // findMinGenericFingerprint, which returns null.
            int nbSamples=0;
            
            for(SampleAnnotations page:samples){
                try 
                {
                    Resource resource = page.getAsResource();
                    if(resource!=null){
                        nbSamples++;
                        // Each stored version is fingerprinted, so a page with three versions adds
                        // three entries and weighs three times when the closest fingerprint is
                        // chosen.
                        Collection<ResourceVersion> versions = resource.getRowVersions(ResourceVersion.class);
                        for(ResourceVersion resourceVersion:versions){
                            ExtractionResult fp = extractor.extract(resourceVersion); 
                            // If the feature is missing or its value is not a String, the
                            // exception is caught below and printed, and the remaining versions of
                            // that page are skipped.
                            fingerprints.add((String)fp.getFeature("structFingerprint").getValue());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            // The exception is thrown only when no sample yielded a resource, not when some
            // samples failed.
            if(nbSamples > 0)
                genericFingerprint = CommonStructureFingerprint.findMinGenericFingerprint(fingerprints);
            else
                throw(new Exception("Sample pages are not available for the source. Fingerprints cannot be therefore generated."));
            
            return genericFingerprint;
	}

	@Override
	public String toString(){
            String samplesString = "";
            // Each sample adds two blank lines, its URL and its annotation set's toString. Sample
            // order follows HashSet iteration, so it can differ from the order pages were added.
            for(SampleAnnotations page:samples){
                String pageName = page.getUrl();
                Set<Annotation> a = page.getAnnotations();
                samplesString += ("\n\npage=>"+pageName+" -->"+a.toString());
            }
            return "> name="+sourceName+"\n"+samplesString;
	}
}
