/*
 * Finds prefixed named parameters in SQL text and can rebuild the text with each one replaced.
 * parseStatement hands the text and the configured prefixes to a fresh InternalParser, which scans
 * left to right and records a ParameterOccurence for each prefix followed by a name. It steps over
 * string literals, double-quoted names and both comment styles, so prefixes inside them are
 * ignored. SqlParameterParseResult sorts those occurrences by position and derives name lookups
 * from them. rewriteParameters then walks the sorted occurrences, copying the text between them
 * and asking a SqlParameterOccurenceRewriter for each replacement.
 */
package com.drarara.commons.sql.parsing;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drarara.commons.util.collections.ListUtil;
import com.drarara.commons.util.lang.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses prexixed parameters in a SQL statement.
 * <p>
 * Allows to know which bindings lie in a SQL statement. Allows to replace the binding with other
 * values, e.g. to replace the bindings with values binding in JDBC.
 * <p>
 * The following patters are supported, given a prefix ':' :
 * <ul>
 * <li>:a_1</li>
 * <li>Quoted string literals are skipped: '20:02:15'</li>
 * <li>Double quoted identifiers are skipped: "random@:260"</li>
 * <li>Single line comments are skipped: -- comment: A.COL :ABC</li>
 * <li>Multi line comments are skipped: /* on
 * several lines: :TABLE *\/</li>
 * </ul>
 */
public class SqlParametersParser {

    /**
     * Represents a Parameter occurence found in the statement.
     */
    public static class ParameterOccurence implements Comparable<ParameterOccurence> {
        /**
         * The parameter matched, and the index in the statement where its prefix starts.
         */
        private final Parameter parameter;
        private final int position;

        public ParameterOccurence(final Parameter pParameter, final int pPosition) {
            this.parameter = pParameter;
            this.position = pPosition;
        }

        public ParameterOccurence(final String pParameterPrefix,
            final String pUnprefixedParameterName, final int pPosition) {
            this(new Parameter(pParameterPrefix, pUnprefixedParameterName), pPosition);
        }

        public Parameter getParameter() {
            return this.parameter;
        }

        public String getPrefixedParameterName() {
            return this.parameter.getPrefixedParameterName();
        }

        public String getUnprefixedParameterName() {
            return this.parameter.getUnprefixedParameterName();
        }

        /**
         * Returns the position of the prefix in the statement.
         */
        public int getPosition() {
            return this.position;
        }

        /**
         * Orders by position only; equals also compares the parameter, but occurrences from one
         * parse never share a position, since each read binding moves the cursor forward.
         */
        @Override
        public int compareTo(final ParameterOccurence pO) {
            return ObjectUtils.defaultCompare(getPosition(), pO.getPosition());
        }

        @Override
        public String toString() {
            return getPrefixedParameterName() + "@" + position;
        }

        /**
         * Combines parameter and position with the usual 31-multiplier scheme, matching the fields
         * compared in equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((parameter == null) ? 0 : parameter.hashCode());
            result = prime * result + position;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ParameterOccurence other = (ParameterOccurence) obj;
            if (parameter == null) {
                if (other.parameter != null) {
                    return false;
                }
            } else if (!parameter.equals(other.parameter)) {
                return false;
            }
            if (position != other.position) {
                return false;
            }
            return true;
        }
    }

    /**
     * Represents a parameter found in the statement. At least one {@link ParameterOccurence}
     * exists in the statement.
     */
    public static class Parameter {
        /**
         * Both parts take part in equals and hashCode, so the same name under two prefixes gives
         * two distinct Parameters.
         */
        private final String parameterPrefix;
        private final String unprefixedParameterName;

        /**
         *
         * @param parameterPrefix The binding prefix, such as ':'.
         * @param unprefixedParameterName The unprefixed parameter name, such as "ABC".
         */
        public Parameter(final String parameterPrefix, final String unprefixedParameterName) {
            this.parameterPrefix = parameterPrefix;
            this.unprefixedParameterName = unprefixedParameterName;
        }

        /**
         * Returns the prefixed binding name, such as ":ABC".
         */
        public String getPrefixedParameterName() {
            // Plain concatenation; rewriteParameters relies on its length being the span to
            // replace in the text.
            return parameterPrefix + unprefixedParameterName;
        }

        public String getUnprefixedParameterName() {
            return this.unprefixedParameterName;
        }

        public String getParameterPrefix() {
            return this.parameterPrefix;
        }

        /**
         * Returns the prefixed binding name, such as ":ABC" ({@link #getPrefixedParameterName()}).
         */
        @Override
        public String toString() {
            return getPrefixedParameterName();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((parameterPrefix == null) ? 0 : parameterPrefix.hashCode());
            result = prime * result + ((unprefixedParameterName == null) ? 0
                : unprefixedParameterName.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Parameter other = (Parameter) obj;
            if (parameterPrefix == null) {
                if (other.parameterPrefix != null) {
                    return false;
                }
            } else if (!parameterPrefix.equals(other.parameterPrefix)) {
                return false;
            }
            if (unprefixedParameterName == null) {
                if (other.unprefixedParameterName != null) {
                    return false;
                }
            } else if (!unprefixedParameterName.equals(other.unprefixedParameterName)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Result of the parse.
     *
     * Unmodifiable.
     */
    public static class SqlParameterParseResult {

        /**
         * Set once in the constructor; the map and its lists are wrapped as unmodifiable, and the
         * names list is an ImmutableList.
         */
        private final String parsedText;
        private final List<ParameterOccurence> parameterOccurences;
        private final Map<String, List<Integer>> bindingNamePositions;
        private final List<String> bindingNamesNotDeduplicated;

        /**
         * Sorts the occurrences by position first, since both derived views are built from that
         * sorted list; the position lists and the non-deduplicated names therefore follow text
         * order.
         */
        public SqlParameterParseResult(final String pText,
            final Collection<ParameterOccurence> pBindingOccurences) {
            super();
            this.parsedText = pText;
            this.parameterOccurences = ListUtil.sortedCopy(pBindingOccurences);
            this.bindingNamePositions = unmodifiableBindingNamePositions(this.parameterOccurences);
            this.bindingNamesNotDeduplicated = FluentIterable.from(this.parameterOccurences)
                .transform(TO_UNPREFIXED_NAME_FUNCTION).toList();
        }

        public String getParsedText() {
            return this.parsedText;
        }

        /**
         * Returns the parsed occurences, in ascending order of the
         * {@link ParameterOccurence#getPosition()}.
         */
        public List<ParameterOccurence> getParameterOccurences() {
            return this.parameterOccurences;
        }

        private Map<String, List<Integer>> unmodifiableBindingNamePositions(
            final List<ParameterOccurence> pBindingOccurences) {
            final Map<String, List<Integer>> tempBindingNamePositions = new HashMap<>();
            for (final ParameterOccurence bindingOccurence : pBindingOccurences) {
                List<Integer> positions =
                    tempBindingNamePositions.get(bindingOccurence.getUnprefixedParameterName());
                if (positions == null) {
                    positions = new ArrayList<>();
                    tempBindingNamePositions.put(bindingOccurence.getUnprefixedParameterName(),
                        positions);
                }
                positions.add(bindingOccurence.getPosition());
            }
            for (final Map.Entry<String, List<Integer>> entry : tempBindingNamePositions.entrySet()) {
                entry.setValue(Collections.unmodifiableList(entry.getValue()));
            }
            return Collections.unmodifiableMap(tempBindingNamePositions);
        }

        /**
         * Returns name of parameters (deduplicated).
         */
        public Set<String> getUnprefixedParameterNames() {
            // Key set of a HashMap, so its iteration order is not the text order; use
            // getBindingNamesNotDeduplicated for that.
            return this.bindingNamePositions.keySet();
        }

        public Map<String, List<Integer>> getBindingNamePositions() {
            return this.bindingNamePositions;
        }

        /**
         * Retuns the binding names in the order they appear in the SQL, without any deduplication.
         *
         */
        public List<String> getBindingNamesNotDeduplicated() {
            // For "x = :x or y = :y or z = :x" this is x, y, x, the order in which JDBC '?'
            // placeholders from a rewrite must be bound.
            return this.bindingNamesNotDeduplicated;
        }

    }

    /**
     * Used to build the name list from the occurrences.
     */
    private static final Function<ParameterOccurence, String> TO_UNPREFIXED_NAME_FUNCTION =
        new Function<ParameterOccurence, String>() {

            @Override
            public String apply(final ParameterOccurence pElement) {
                return pElement.getUnprefixedParameterName();
            }
        };

    private final ImmutableList<String> parameterPrefixes;

    /**
     * The signature requires at least one prefix.
     */
    public SqlParametersParser(final String pBindingStartPrefix, final String... pMorePrefixes) {
        this(Lists.asList(pBindingStartPrefix, pMorePrefixes));
    }

    /**
     * Copies the list so later changes by the caller do not affect parsing; ImmutableList rejects
     * null prefixes.
     */
    public SqlParametersParser(final List<String> pBindingStartPrefixes) {
        this.parameterPrefixes = ImmutableList.copyOf(pBindingStartPrefixes);
    }

    /**
     * Each call uses a new InternalParser, since that parser keeps a mutable cursor and result
     * list.
     */
    public SqlParameterParseResult parseStatement(final String pText) {
        final InternalParser internalParser = new InternalParser(pText, this.parameterPrefixes);
        return new SqlParameterParseResult(pText, internalParser.parse());
    }

    /**
     * Single-use scanner holding a cursor into the text and the occurrences found so far; a second
     * parse call finds nothing more, as the cursor is left at the end.
     */
    private static class InternalParser {

        private final String text;
        private final List<ParameterOccurence> parameterOccurences = new ArrayList<>();

        private int index;

        private final List<String> parameterPrefixes;

        public InternalParser(final String pText, final List<String> pBindingPrefixes) {
            this.text = pText;
            this.index = 0;
            this.parameterPrefixes = pBindingPrefixes;
        }

        /**
         * After a binding is read, the next pass starts right after it, so a binding directly
         * followed by another is read too.
         */
        public Collection<ParameterOccurence> parse() {
            text:
            while (hasMoreText()) {
                // Prefixes are tried in list order and the first one followed by a name wins: with
                // ':' listed before ':x', the text ':xy' gives the name xy under ':'.
                for (final String bindingPrefix : parameterPrefixes) {
                    if (readBinding(bindingPrefix)) {
                        continue text;
                    }
                }

                // Literals, quoted names and comments are consumed whole, so prefixes inside them
                // are not read as bindings.
                if (readStringLiteral()) {
                    continue;
                }
                if (readQuotedObjectName()) {
                    continue;
                }
                if (readDashDashComment()) {
                    continue;
                }
                if (readSlashStarComment()) {
                    continue;
                }
                // No construct starts here, so advance a single character.
                index++;
            }
            return parameterOccurences;
        }

        private boolean hasMoreText() {
            if (index < text.length()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Reads the longest run of letters, digits and underscores after the prefix. An empty run,
         * as in 'a : b' or a prefix at the end of the text, restores the cursor so the other
         * readers and the single-step advance can handle the prefix character.
         */
        private boolean readBinding(final String pBindingPrefix) {
            if (curStartsWith(pBindingPrefix)) {
                final int bindingStartIndex = index;
                index += pBindingPrefix.length();

                while (hasMoreText() && isValidBindingChar(curChar())) {
                    index++;
                }
                final String bindingName =
                    text.substring(bindingStartIndex + pBindingPrefix.length(), index);

                if (bindingName.isEmpty()) {
                    index -= pBindingPrefix.length(); // Revert the prefix
                    return false;
                } else {
                    // The recorded position is that of the prefix, not of the name.
                    parameterOccurences
                        .add(new ParameterOccurence(pBindingPrefix, bindingName, bindingStartIndex));
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * Character.isLetter and isDigit also accept non-ASCII letters and digits, so names are
         * not limited to ASCII.
         */
        private boolean isValidBindingChar(final char c) {
            if ((Character.isLetter(c)) || (c == '_') || (Character.isDigit(c))) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Skips a single-quoted literal, treating a doubled quote as an escaped quote: in 'it''s
         * :x' no binding is read. The final increment steps past the closing quote; for an
         * unterminated literal it moves the cursor past the end, which ends parsing.
         */
        private boolean readStringLiteral() {
            if (curStartsWith("'")) {
                index++;

                while (hasMoreText() && (!curStartsWith("'") || curStartsWith("''"))) {
                    if (curStartsWith("''")) {
                        index += 2;
                    } else {
                        index++;
                    }
                }
                index++;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Skips up to and past the next double quote; if none follows, the cursor runs past the
         * end and parsing stops.
         */
        private boolean readQuotedObjectName() {
            if (curStartsWith("\"")) {
                index++;

                while (hasMoreText() && !curStartsWith("\"")) {
                    index++;
                }
                index++;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Stops at a line feed or carriage return without consuming it, so the next pass advances
         * over the line break normally.
         */
        private boolean readDashDashComment() {
            if (curStartsWith("--")) {
                index += 2;
                while (hasMoreText() && (!curStartsWith("\n")) && (!curStartsWith("\r"))) {
                    index++;
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Skips to the closing star-slash and past it; comments do not nest, so the first
         * star-slash ends the comment, and without one the cursor passes the end.
         */
        private boolean readSlashStarComment() {
            if (curStartsWith("/*")) {
                index += 2;
                while (hasMoreText() && (!curStartsWith("*/"))) {
                    index++;
                }
                index += 2;
                return true;
            } else {
                return false;
            }
        }

        /**
         * String.startsWith with an offset returns false rather than throwing when the cursor is
         * at or past the end.
         */
        private boolean curStartsWith(final String pStringToMatch) {
            return text.startsWith(pStringToMatch, index);
        }

        /**
         * Only called after hasMoreText has confirmed that the cursor is in range.
         */
        private char curChar() {
            return text.charAt(index);
        }

    }

    /**
     * Rewrites the whole statement with the {@link SqlParameterOccurenceRewriter#rewrite(ParameterOccurence, int)}
     * applied to each {@link ParameterOccurence} found.
     *
     */
    public static String rewriteParameters(final SqlParameterParseResult pParseResult,
        final SqlParameterOccurenceRewriter pRewriter) {
        // With no names there are no occurrences, so the parsed text is returned unchanged.
        if (pParseResult.getUnprefixedParameterNames().isEmpty()) {
            return pParseResult.getParsedText();
        } else {
            final StringBuilder statementBuilder = new StringBuilder();
            // originalTextIndex marks the start of the next slice of original text to copy, and
            // occurenceIndex counts every occurrence from 0, repeats included.
            int originalTextIndex = 0;
            int occurenceIndex = 0;
            for (final ParameterOccurence occurence : pParseResult.getParameterOccurences()) {
                // Relies on the occurrences being in ascending position order, which the parse
                // result's sort provides.
                statementBuilder.append(pParseResult.getParsedText(),
                    originalTextIndex,
                    occurence.getPosition());
                statementBuilder.append(pRewriter.rewrite(occurence, occurenceIndex));

                // Skips prefix plus name: for ':id' at 7 the next copy starts at 10. With
                // ToJdbcBindingSqlParameterRewriter, 'a = :x and b = :x' becomes 'a = ? and b =
                // ?'.
                originalTextIndex = occurence.getPosition()
                    + occurence.getParameter().getPrefixedParameterName().length();
                occurenceIndex++;
            }
            // Copies the tail after the last occurrence.
            statementBuilder.append(pParseResult.getParsedText(),
                originalTextIndex,
                pParseResult.getParsedText().length());
            return statementBuilder.toString();
        }
    }

}
