/*
 * Callback that supplies replacement text for each parameter occurrence during rewriting.
 */
package com.drarara.commons.sql.parsing;

public interface SqlParameterOccurenceRewriter {

    public String rewrite(SqlParametersParser.ParameterOccurence pOccurence, int pOccurenceIndex);

}
