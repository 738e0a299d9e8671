/*
 * Rewrites each parameter occurrence as a SQL literal built from a name-to-value map, failing on
 * types it cannot render and on names with no entry.
 */
package com.drarara.commons.sql.parsing;

import com.google.common.base.Preconditions;
import com.drarara.commons.sql.meta.AbstractDialect;
import com.drarara.commons.util.lang.ObjectUtils;

import java.util.Map;

/**
 * Replaces all binding occurences with SQL literal values taken from the given parameter values.
 */
public class ToLiteralValueSqlParameterRewriter implements SqlParameterOccurenceRewriter {

    private final Map<String, Object> parameterValues;

    /**
     * @param pParameterValues The keys of the Map must be unprefixed parameter names.
     */
    public ToLiteralValueSqlParameterRewriter(final Map<String, Object> pParameterValues) {
        this.parameterValues = Preconditions.checkNotNull(pParameterValues);
    }

    @Override
    public String rewrite(final SqlParametersParser.ParameterOccurence pOccurence,
        final int pOccurenceIndex) {
        // containsKey separates a name mapped to null, which is written as NULL, from a name that
        // is absent, which goes to rewriteMissingValue.
        if (parameterValues.containsKey(pOccurence.getUnprefixedParameterName())) {
            final Object rawValue = parameterValues.get(pOccurence.getUnprefixedParameterName());
            return rewriteToLiteralValue(rawValue);
        } else {
            return rewriteMissingValue(pOccurence, pOccurenceIndex);
        }
    }

    protected String rewriteToLiteralValue(final Object rawValue) {
        if (rawValue == null) {
            return "NULL";
        } else if (rawValue instanceof String) {
            return AbstractDialect.toIsoStringLiteral((String) rawValue);
        } else if (rawValue instanceof Number) {
            // toPlainString avoids exponent notation, so a value of 1E+3 is written as 1000.
            return ObjectUtils.numberToBigDecimal((Number) rawValue).toPlainString();
        } else if (rawValue instanceof byte[]) {
            // Two uppercase hex digits per byte, with negatives in their unsigned form: bytes {1,
            // -1} give HEXTORAW('01FF').
            final StringBuilder hexaBuilder = new StringBuilder(((byte[]) rawValue).length * 2);
            for (final byte b : (byte[]) rawValue) {
                hexaBuilder.append(String.format("%02X", b));
            }
            return "HEXTORAW('" + hexaBuilder.toString() + "')";
        }

        // Any other type, such as a date, ends here.
        throw new IllegalArgumentException("Value not supported for Literal Value rewrite");
    }

    /**
     * Protected so a subclass can substitute text for absent names instead of throwing.
     */
    protected String rewriteMissingValue(final SqlParametersParser.ParameterOccurence pOccurence,
        final int pOccurenceIndex) {
        throw new IllegalArgumentException(
            "No value provided for parameter " + pOccurence.getUnprefixedParameterName());
    }

}
