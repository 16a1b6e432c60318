/*
 * Builds disambiguation settings that use the LOCAL technique with one SimilaritySettings object
 * identified as "SwitchedKP". That object combines four weighted keyphrase similarity measures
 * over TimedKeyphrasesContext, per-measure normalization ranges, a prior weight of
 * 0.19888034256218348 and a prior threshold of 0.9. Null is not offered as an entity candidate.
 */
package mpi.aida.config.settings.disambiguation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.Settings;
import mpi.aida.graph.similarity.exception.MissingSettingException;
import mpi.aida.graph.similarity.util.SimilaritySettings;

public class TimedLocalDisambiguationSettings extends DisambiguationSettings {

  private static final long serialVersionUID = -1943862223862927646L;

  public TimedLocalDisambiguationSettings() throws MissingSettingException {
    super();
    setDisambiguationTechnique(Settings.TECHNIQUE.LOCAL);

    List<String[]> simConfigs = new LinkedList<String[]>();
    // Each entry is a measure name, a context name and a weight. Each measure appears twice, with
    // a different weight each time.
    simConfigs.add(new String[] { "UnnormalizedKeyphrasesBasedMISimilarity", "TimedKeyphrasesContext", "1.4616111666431395E-5" });
    simConfigs.add(new String[] { "UnnormalizedKeyphrasesBasedIDFSimilarity", "TimedKeyphrasesContext", "4.291375037765039E-5" });
    simConfigs.add(new String[] { "UnnormalizedKeyphrasesBasedMISimilarity", "TimedKeyphrasesContext", "0.15586170799823845" });
    simConfigs.add(new String[] { "UnnormalizedKeyphrasesBasedIDFSimilarity", "TimedKeyphrasesContext", "0.645200419577534" });

    Map<String, double[]> minMaxs = new HashMap<String, double[]>();
    minMaxs.put("prior", new double[] { 0.0, 1.0 });
    // Range keys are written as measure name, a colon, then context name, matching the pairs
    // listed in simConfigs. Each array holds the minimum and the maximum.
    minMaxs.put("UnnormalizedKeyphrasesBasedMISimilarity:TimedKeyphrasesContext", new double[] { 0.0, 840.1373501651881 });
    minMaxs.put("UnnormalizedKeyphrasesBasedIDFSimilarity:TimedKeyphrasesContext", new double[] { 0.0, 63207.231647131 });
    SimilaritySettings switchedKPsettings = new SimilaritySettings(simConfigs, null, 0.19888034256218348, minMaxs);
    switchedKPsettings.setIdentifier("SwitchedKP");
    switchedKPsettings.setPriorThreshold(0.9);
    setSimilaritySettings(switchedKPsettings);

    setIncludeNullAsEntityCandidate(false);
  }
}
