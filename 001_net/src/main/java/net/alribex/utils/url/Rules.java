package net.alribex.utils.url;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides helper methods for manipulating canonicalization
 * and normalization rules.
 */
public class Rules  implements UrlUtilsProxyConstants {

	/**
     * The default canonicalization rules.
     * This field is provided for convenience and is a shortcut
     * of {@link UrlUtils#getDefaultCanonicalizationRules}.
     */
	public static final int DEFAULT_CANONICALIZATION_RULES = UrlUtils
			.getDefaultCanonicalizationRules();

	/**
	 * The default normalization rules. This field is provided for convenience
	 * and is a shortcut of
	 * {@link UrlUtils#getDefaultNormalizationRules}
	 * .
	 */
	public static final int DEFAULT_NORMALIZATION_RULES = UrlUtils
			.getDefaultNormalizationRules();
	
    /**
     * Maps human-readable rules names to rules bitmasks.
     */
    public static final Map<String, Integer> NAME_TO_BIT;
    
    static {
        // Builds the name map from the int constants by reflection, so a newly added constant
        // becomes a valid rule name automatically.
        Map<String, Integer> nameToBit = new HashMap<String, Integer>();
        // Only constants of the interface are scanned, and getFields returns them in no guaranteed
        // order.
        for (Field f: UrlUtilsProxyConstants.class.getFields()) {
            int modifiers = f.getModifiers();
            if (!(Modifier.isPublic(modifiers) &&
                  Modifier.isStatic(modifiers) &&
                  Modifier.isFinal(modifiers)  &&
                  f.getType().equals(int.class))) {
                continue;
            }
            int ruleBit;
            try {
                // A null target is used because interface constants are static.
                ruleBit = f.getInt(null);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
            // The values 0 and -1 are left out because they are not single rules, and -1 would
            // otherwise match every bitmap.
            if((ruleBit == UrlUtilsProxyConstants.NO_RULE) ||
               (ruleBit == UrlUtilsProxyConstants.ALL_RULES)) {
                continue;
            }
            nameToBit.put(f.getName(), ruleBit);
        }
        // The map is unmodifiable, so callers cannot add or change rule names at runtime.
        NAME_TO_BIT = Collections.unmodifiableMap(nameToBit);
    }
    
    private Rules() {}    
    
    /**
     * Converts a rules bitmask to a list of rules names.
     * 
     * @param ruleBitmap The rules bitmask to convert.
     * 
     * @return	the list of rules names corresponding to the bits
     * 			that are set in <b>ruleBitmap</b>.     
     */
    public static List<String> fromBitmapToNames(int ruleBitmap) {
    	List<String> names = new ArrayList<String>();
    	// The order of the returned names follows HashMap iteration and is not stable.
    	for (Map.Entry<String, Integer> e : NAME_TO_BIT.entrySet()) {
    		// A rule is included when any of its bits are set, so -1 yields every rule name, while
    		// 0 or an unknown bit yields none.
    		if((e.getValue() & ruleBitmap) != 0) {
    			names.add(e.getKey());
    		}
    	}
    	return names;
    }

    /**
     * Converts a list of rules names to a bitmap.
     *
     * @param names	the list of rules names to convert.
     * 
     * @return	A bitmap of corresponding to
     * 			the provided rules names.     
     */
    public static int fromNamesToBitmap(List<String> names) {
    	int ruleBitmap = 0;
    	// An empty list gives 0, and duplicate names are harmless because of the OR.
    	for (String name : names) {
    		Integer ruleBit = NAME_TO_BIT.get(name);
    		if (ruleBit == null) {
    			// An unknown name fails the whole conversion instead of being skipped.
    			throw new RuntimeException("Unknown rule name: " + name);
    		}
    		ruleBitmap |= ruleBit;
    	}
    	return ruleBitmap;
    }        
    
}
