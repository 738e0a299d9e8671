/*
 * Merges named parameters into a shared output map, renaming any key that already exists by
 * appending SEP and the smallest free counter, and lets callers recover the original name with
 * originalKey. Both merge methods write into the caller's output map and share generateNewKey for
 * renaming.
 */
package com.drarara.commons.sql.helper;

import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@ParametersAndReturnValuesAreNonnullByDefault
final class JdbcParamMerger {

	static final String SEP = "__"+JdbcParamMerger.class.getSimpleName()+"__";

	private JdbcParamMerger() {
	}
	
	/**
	 * Returns the keys as stored in output, in input order. For example, if "id" is already
	 * present, it becomes "id__JdbcParamMerger__1".
	 */
	static Map<String, Object> mergeRenamingKeys(Map<String, Object> input, Map<String, Object> output){
		final Map<String, Object> newInput = new LinkedHashMap<>();
		for (final Map.Entry<String, Object> entry : input.entrySet()) {
			String key = entry.getKey();
			final Object value = entry.getValue();
			if(output.containsKey(key)) {
				key = generateNewKey(key, output.keySet());
			}
			output.put(key, value);
			newInput.put(key, value);
		}
		return newInput;
		
	}
	
	
	static String mergeRenamingKey(String key, Object value, Map<String, Object> output){
		if(output.containsKey(key)) {
			key = generateNewKey(key, output.keySet());
		}
		output.put(key, value);
		return key;
	}



	static String originalKey(String key) {
		// Removes everything from the first SEP to the end, so "id__JdbcParamMerger__2" yields
		// "id".
		return key.replaceAll(SEP+".*", "");
	}


	/**
	 * Probes suffixes 1, 2, and so on until one is absent from usedKeys.
	 */
	private static String generateNewKey(final String key, Set<String> usedKeys) {
		int i=1;
		do {
			final String newKey =  key+SEP+i;
			if(!usedKeys.contains(newKey)) {
				return newKey;
			}
			i++;
		}while(true);
	}


}
