/*
 * Builds dialect-neutral SQL placeholder strings such as "$SQLDialect.addDays(<<<d>>>, <<<3>>>)"
 * from fixed templates. Each public builder picks one constant template and passes it to
 * replaceArgs. replaceArgs fills the "<<<arg>>>" holes from left to right, wrapping each argument
 * in triple angle brackets. Two system properties, read once when the class loads, decide whether
 * selectDate and normalizeEmptyString wrap their input or return it unchanged. The class holds no
 * mutable state; isTemplated detects the namespace marker in finished text.
 */
package com.drarara.commons.sql.meta;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;
import com.drarara.commons.util.lang.SystemProperties;

import java.util.Set;

/**
 * Templates to configure the SQLDialect.
 * <p>
 * Use templates to translate data types, functions and expressions in a dialect independent way.
 * <p>
 * Templates function have the following pattern $SQLDialect.functionName(&lt;&lt;&lt;arg1&gt;&gt;&gt;, &lt;&lt;&lt;arg2&gt;&gt;&gt;, ...) and must be replaced using the corresponding SQLDialect function.
 */
@ParametersAndReturnValuesAreNonnullByDefault
public final class SQLDialectTemplates {
	/**
	 * The class only has static members, so the private constructor keeps it from being
	 * instantiated.
	 */
	private SQLDialectTemplates() {
	}

	/**
	 * Rewrite selected dates as truncated dates.
	 */
	private static final boolean REWRITE_DATE_AS_TRUNC = SystemProperties.booleanProp("com.drarara.xdm.truncateDate", true);
	/**
	 * Defaults to true. When it is false, normalizeEmptyString returns its expression untouched.
	 */
	private static final boolean NORMALIZE_EMPTY_STRING = SystemProperties.booleanProp("com.drarara.xdm.normalizeEmptyString", true);

	/**
	 * Tells whether the expression contains SQLDialect templates.
	 */
	public static boolean isTemplated(String pExpression) {
		// This is a plain substring test, so the marker counts wherever it appears in the text,
		// including inside a quoted literal.
		return pExpression.contains(NS);
	}

	private static final String NS = "$SQLDialect";

	/**
	 * ARG is "<<<arg>>>" and is not a compile-time constant. It must stay declared above every
	 * template that concatenates it; otherwise those templates would be built while it is still
	 * null and would contain the text "null" instead of a hole.
	 */
	private static final String ARG = wrapArgument("arg");

	/**
	 * analyticFunctionWithWindow sends these function names to the UUID-specific window template.
	 * The match is exact and case-sensitive.
	 */
	private static final Set<String> ANALYTIC_UUID_FUNCTIONS = ImmutableSet.of(
			"minUUID",
			"maxUUID"
			);

	/**
	 * analyticFunctionWithWindow sends these function names to the boolean-specific window
	 * template.
	 */
	private static final Set<String> ANALYTIC_BOOLEAN_FUNCTIONS = ImmutableSet.of(
			"minBoolean",
			"maxBoolean"
			);

	private static final String CURRENT_TIMESTAMP_TEMPLATE =
			NS + ".currentTimestamp()";

	private static final String ADD_MONTHS = NS + ".addMonths(" + ARG + ", " + ARG + ")";
	private static final String ADD_YEARS = NS + ".addYears(" + ARG + ", " + ARG + ")";
	private static final String ADD_WEEKS = NS + ".addWeeks(" + ARG + ", " + ARG + ")";
	private static final String ADD_DAYS =  NS + ".addDays(" + ARG + ", " + ARG + ")";
	private static final String ADD_HOURS = NS + ".addHours(" + ARG + ", " + ARG + ")";
	private static final String ADD_MINUTES = NS + ".addMinutes(" + ARG + ", " + ARG + ")";
	private static final String ADD_SECONDS = NS + ".addSeconds(" + ARG + ", " + ARG + ")";
	
	private static final String NEW_UUID_FUNCTION_TEMPLATE = NS + ".newUUID()";

	private static final String NEXT_SEQUENCE_VALUE_FUNCTION_TEMPLATE =
			NS + ".nextSequenceValue(" + ARG + ")";

	private static final String STATS_MODE_TEMPLATE =
			NS + ".statsMode(" + ARG + ", " + ARG + ", " + ARG + ", " + ARG + ")";

	private static final String CAST_TO_STRING =
			NS + ".castToString(" + ARG + ")";

	private static final String LENGTH =
			NS + ".length(" + ARG + ")";

	private static final String SUBSTR =
			NS + ".substr(" + ARG + ", " + ARG + ", " + ARG + ")";

	private static final String CAST_LITERAL_TO_STRING =
			NS + ".castLiteralToString(" + ARG + ")";
	
	private static final String LIKE =
			NS + ".like(" + ARG + ")";


	private static final String ORDER_BY_DESC_NULL_LAST = NS + ".orderByDescNullLast(" + ARG + ")";
	private static final String ORDER_BY_ASC_NULL_LAST = NS + ".orderByAscNullLast(" + ARG + ")";

	/**
	 * Six holes, filled in order with the function, value column, grouping column, order-by
	 * expression, range and skipNulls text.
	 */
	private static final String ANALYTIC_FUNCTION_WITH_WINDOW_TEMPLATE = NS
			+ ".analyticFunctionWithWindow("
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ")";
	
	private static final String ANALYTIC_UUID_FUNCTION_WITH_WINDOW_TEMPLATE = NS
			+ ".analyticUuidFunctionWithWindow("
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ")";
	
	
	private static final String ANALYTIC_BOOLEAN_FUNCTION_WITH_WINDOW_TEMPLATE = NS	+ ".analyticBooleanFunctionWithWindow("
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ", "
			+ ARG
			+ ")";

	private static final String MIN_UUID_FUNCTION_TEMPLATE =
			NS + ".minUUID("
			+ ARG
			+ ")";


	private static final String MAX_UUID_FUNCTION_TEMPLATE =
			NS + ".maxUUID("
			+ ARG
			+ ")";

	private static final String TYPE_SAFE_COMPARE_TEMPLATE = NS + ".typeSafeCompare(" + ARG + ", " + ARG + ")";

	private static final String NULL_SAFE_COMPARE_TEMPLATE = NS + ".nullSafeCompare(" + ARG + ", " + ARG + ")";

	private static final String NULL_SAFE_GREATER_THAN_TEMPLATE = NS + ".nullSafeGreaterThanCompare(" + ARG + ", " + ARG + ")";

	private static final String NULL_SAFE_LESS_THAN_TEMPLATE = NS + ".nullSafeLessThanCompare(" + ARG + ", " + ARG + ")";

	private static final String NULL_SAFE_LOB_COMPARE_TEMPLATE =
			NS + ".nullSafeLobCompare(" + ARG + ", " + ARG + ")";	

	private static final String NULL_SAFE_BOOLEAN_TEMPLATE = NS + ".nullSafeBoolean(" + ARG + ")";

	private static final String TRUNC_DATE_TEMPLATE = NS + ".truncDate(" + ARG + ")";

	private static final String NORMALIZE_EMPTY_STRING_TEMPLATE = 
			NS + ".normalizeEmptyString(" + ARG + ")";

	private static final String SELECT_FROM_TABLE_FUNCTION_TEMPLATE =
			NS + ".selectFromTableFunction(" + ARG + ")";

	private static final String LIMIT_QUERY_TEMPLATE = NS + ".limitQuery(" + ARG + ", " + ARG + ")";
	
	private static final String IS_TRUE = NS + ".isTrue(" + ARG + ")";
	
	/**
	 * The template has no holes, so it is returned as is.
	 */
	public static String currentTimestamp(){
		return CURRENT_TIMESTAMP_TEMPLATE;
	}

	public static String addMonths(String timestamp, String numberOfMonths){
		return replaceArgs(ADD_MONTHS, timestamp, numberOfMonths);
	}

	public static String addYears(String timestamp, String numberOfYears){
		return replaceArgs(ADD_YEARS, timestamp, numberOfYears);
	}

	public static String addWeeks(String timestamp, String numberOfWeeks){
		return replaceArgs(ADD_WEEKS, timestamp, numberOfWeeks);
	}

	public static String addDays(String timestamp, String numberOfDays){
		return replaceArgs(ADD_DAYS, timestamp, numberOfDays);
	}

	public static String addHours(String timestamp, String numberOfHours){
		return replaceArgs(ADD_HOURS, timestamp, numberOfHours);
	}

	public static String addMinutes(String timestamp, String numberOfMinutes){
		return replaceArgs(ADD_MINUTES, timestamp, numberOfMinutes);
	}

	public static String addSeconds(String timestamp, String numberOfSeconds){
		return replaceArgs(ADD_SECONDS, timestamp, numberOfSeconds);
	}

	public static String newUUID(){
		return NEW_UUID_FUNCTION_TEMPLATE;
	}

	public static String nextSequenceValue(String sequence){
		return replaceArgs(NEXT_SEQUENCE_VALUE_FUNCTION_TEMPLATE, sequence);
	}

	/**
	 * The four holes are filled in order: column alias, column name, table, group-by column.
	 */
	public static String statsMode(String columnAlias, String columnName, String table, String groupByCol){
		return replaceArgs(STATS_MODE_TEMPLATE, columnAlias, columnName, table, groupByCol); 
	}

	public static String castToString(String value){
		return replaceArgs(CAST_TO_STRING, value);
	}

	public static String castLiteralToString(String value){
		return replaceArgs(CAST_LITERAL_TO_STRING, value);
	}

	public static String length(String value){
		return replaceArgs(LENGTH, value);
	}

	public static String substr(String value, String start, String length){
		return replaceArgs(SUBSTR, value, start, length);
	}

	public static String orderByDescNullLast(String value) {
		return replaceArgs(ORDER_BY_DESC_NULL_LAST, value);
	}

	public static String orderByAscNullLast(String value) {
		return replaceArgs(ORDER_BY_ASC_NULL_LAST, value);
	}
	
	public static String selectFromTableFunction(String value) {
		return replaceArgs(SELECT_FROM_TABLE_FUNCTION_TEMPLATE, value);
	}
	
	public static String like(String value) {
		return replaceArgs(LIKE, value);
	}

	/**
	 * Dispatches on the function name. "maxUUID" goes to the UUID variant, "minBoolean" to the
	 * boolean variant, and any other name such as "sum" goes to the generic template. All three
	 * templates take the same six arguments in the same order.
	 */
	public static String analyticFunctionWithWindow(String analyticFunction, String valueColumn, String groupingColumn, String orderByExpression, String range, String skipNulls) {
		if(ANALYTIC_UUID_FUNCTIONS.contains(analyticFunction)){
			return analyticUuidFunctionWithWindow(analyticFunction, valueColumn, groupingColumn, orderByExpression, range, skipNulls);
		} else if(ANALYTIC_BOOLEAN_FUNCTIONS.contains(analyticFunction)){
			return analyticBooleanFunctionWithWindow(analyticFunction, valueColumn, groupingColumn, orderByExpression, range, skipNulls);
		}else{
			return replaceArgs(ANALYTIC_FUNCTION_WITH_WINDOW_TEMPLATE, analyticFunction, valueColumn, groupingColumn, orderByExpression, range, skipNulls);
		}

	}

	public static String analyticUuidFunctionWithWindow(String analyticsFunction, String valueColumn, String groupingColumn, String orderByExpression, String range, String skipNulls){
		return replaceArgs(ANALYTIC_UUID_FUNCTION_WITH_WINDOW_TEMPLATE, analyticsFunction, valueColumn, groupingColumn, orderByExpression, range, skipNulls);
	}

	public static String analyticBooleanFunctionWithWindow(String analyticsFunction, String valueColumn, String groupingColumn, String orderByExpression, String range, String skipNulls){
		return replaceArgs(ANALYTIC_BOOLEAN_FUNCTION_WITH_WINDOW_TEMPLATE, analyticsFunction, valueColumn, groupingColumn, orderByExpression, range, skipNulls);
	}

	public static String minUUID(String column) {
		return replaceArgs(MIN_UUID_FUNCTION_TEMPLATE, column);
	}

	public static String maxUUID(String column) {
		return replaceArgs(MAX_UUID_FUNCTION_TEMPLATE, column);
	}
	
	/**
	 * @deprecated use {@link #nullSafeCompare(String, String)} instead, explicit is best.
	 */
	@Deprecated
	public static String typeSafeCompare(String expression1, String expression2){
		// Emits the separate function name typeSafeCompare rather than nullSafeCompare, even
		// though the argument shape is the same.
		return replaceArgs(TYPE_SAFE_COMPARE_TEMPLATE, expression1, expression2);
	}
	
	/**
	 * Compare two expressions, null values included.
	 * 
	 * @param expression1
	 * 						{@link Comparable comparable} type
	 * @param expression2
	 * 						{@link Comparable comparable} type
	 * @return a sql expression the resolves to integer
	 */
	public static String nullSafeCompare(String expression1, String expression2){
		return replaceArgs(NULL_SAFE_COMPARE_TEMPLATE, expression1, expression2);
	}

	public static String nullSafeGreaterThanCompare(String expression1, String expression2){
		return replaceArgs(NULL_SAFE_GREATER_THAN_TEMPLATE, expression1, expression2);
	}

	public static String nullSafeLessThanCompare(String expression1, String expression2){
		return replaceArgs(NULL_SAFE_LESS_THAN_TEMPLATE, expression1, expression2);
	}	

	public static String nullSafeLobCompare(String expression1, String expression2){
		return replaceArgs(NULL_SAFE_LOB_COMPARE_TEMPLATE, expression1, expression2);
	}
	
	/**
	 * Example: limit("select * from t", "10") gives "$SQLDialect.limitQuery(<<<select * from t>>>,
	 * <<<10>>>)".
	 */
	public static String limit(String baseQuery, String limit){
		return replaceArgs(LIMIT_QUERY_TEMPLATE, baseQuery, limit);
	}
	
	public static String isTrue(String expression) {
		
		return replaceArgs(IS_TRUE, expression);
	}

	public static String nullSafeBoolean(String expression) {
		return replaceArgs(NULL_SAFE_BOOLEAN_TEMPLATE, expression);
	}

	/**
	 * When the truncateDate property is false, the selected expression passes through without a
	 * truncDate wrapper.
	 */
	public static String selectDate(String expression) {
		if (REWRITE_DATE_AS_TRUNC){
			return replaceArgs(TRUNC_DATE_TEMPLATE, expression);
		}
		return expression;
	}

	/**
	 * When the normalizeEmptyString property is false, the expression passes through without a
	 * wrapper.
	 */
	public static String normalizeEmptyString(String expression) {
		if (NORMALIZE_EMPTY_STRING){
			return replaceArgs(NORMALIZE_EMPTY_STRING_TEMPLATE, expression);
		}
		return expression;
	}

	/**
	 * Put the passed arguments into to first encountered argument holes.
	 * 
	 * @param pTemplate
	 * @param pArgs
	 * @return the template with its argument holes filled
	 */
	private static String replaceArgs(String pTemplate, String... pArgs) {
		// Trace for addDays("d", "3"): the first pass gives "$SQLDialect.addDays(<<<d>>>,
		// <<<arg>>>)" and the second gives "$SQLDialect.addDays(<<<d>>>, <<<3>>>)". A null
		// argument raises NullPointerException from checkNotNull. More arguments than holes raises
		// IllegalStateException from replaceFirst, while fewer arguments leave "<<<arg>>>" holes
		// in the result.
		String template = pTemplate;

		for (String arg : pArgs) {
			template = replaceFirst(template, ARG, wrapArgument(Preconditions.checkNotNull(arg)));
		}
		return template;
	}

	/**
	 * Surrounds the text with three-character delimiters on each side; unwrapArgument strips them
	 * back off.
	 */
	static String wrapArgument(String pArgument) {
		return "<<<" + pArgument + ">>>";
	}

	/**
	 * Both delimiters must be present, otherwise IllegalStateException is thrown. Exactly three
	 * characters are cut from each end, so "<<<x>>>" gives "x" and "<<<>>>" gives the empty
	 * string.
	 */
	static String unwrapArgument(String pArgument) {
		Preconditions.checkState(pArgument.startsWith("<<<") && pArgument.endsWith(">>>"));

		return pArgument.substring(3, pArgument.length() - 3);
	}

	/**
	 * Replace the first occurrence of the pattern in the mainString with the replacement string.
	 * 
	 * @param mainString
	 * @param pattern
	 * @param replacement
	 * @return a new altered string
	 */
	private static String replaceFirst(String mainString, String pattern, String replacement) {
		// indexOf returns the leftmost match, which is why replaceArgs fills holes strictly from
		// left to right.
		int offset = mainString.indexOf(pattern);

		// A template with no hole left for the pattern fails here, and the message includes both
		// the pattern and the current string.
		Preconditions.checkState(offset != -1, "Pattern %s not found in %s", pattern, mainString);
		// Splices the replacement in place of the matched pattern, keeping the text before and
		// after it.
		return mainString.substring(0, offset) + replacement + mainString.substring(offset + pattern.length());
	}
}
