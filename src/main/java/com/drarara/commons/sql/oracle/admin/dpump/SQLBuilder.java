/*
 * Extends a self-typed string builder with SQL string quoting, so calls can be chained.
 */
package com.drarara.commons.sql.oracle.admin.dpump;

public class SQLBuilder extends ExtensibleStringBuilder<SQLBuilder> {
    public SQLBuilder() {
    }

    public SQLBuilder(final CharSequence pSeq) {
        super(pSeq);
    }

    public SQLBuilder(final int pCapacity) {
        super(pCapacity);
    }

    public SQLBuilder(final String pStr) {
        super(pStr);
    }

    /**
     * Doubles embedded single quotes and wraps the text in quotes, so O'Brien becomes 'O''Brien';
     * null appends the bare keyword null.
     */
    public SQLBuilder appendQuoted(final String pString) {
        if (pString == null) {
            this.append("null");
        } else {
            this.append("'").append(pString.replace("'", "''")).append("'");
        }
        return this;
    }

}
