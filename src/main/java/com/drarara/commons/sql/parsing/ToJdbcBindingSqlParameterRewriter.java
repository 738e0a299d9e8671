/*
 * Rewriter that replaces every parameter occurrence with a JDBC '?' placeholder, shared through
 * one stateless instance.
 */
package com.drarara.commons.sql.parsing;

public class ToJdbcBindingSqlParameterRewriter implements SqlParameterOccurenceRewriter {

    private static final ToJdbcBindingSqlParameterRewriter INSTANCE =
        new ToJdbcBindingSqlParameterRewriter();

    public static ToJdbcBindingSqlParameterRewriter instance() {
        return INSTANCE;
    }

    private ToJdbcBindingSqlParameterRewriter() {
    }

    /**
     * Values then bind positionally in text order, one per occurrence, so a repeated name must be
     * bound each time it appears.
     */
    @Override
    public String rewrite(final SqlParametersParser.ParameterOccurence pOccurence,
        final int pOccurenceIndex) {
        return "?";
    }

}
