/*
 * Translates database-neutral templates from SQLDialectTemplates into Oracle SQL. Each Mapping
 * pairs a template shape with an Oracle pattern in which <<%Ns>> stands for the N-th captured
 * argument. Some mappings also add a lambda that rewrites the captured argument array before it is
 * substituted. resolveTemplate hands the fixed mapping list to the inherited
 * resolveTemplateWithMappings, and OracleDialect calls it both for request text and for its UUID
 * function.
 */
package com.drarara.commons.sql.oracle;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.List;

@ParametersAndReturnValuesAreNonnullByDefault
class OracleDialectTemplateResolver extends AbstractSQLDialectTemplateResolver {

	/**
	 * Every template in the list is built with this placeholder in each argument position, so a
	 * mapping describes a template's shape rather than specific values.
	 */
	private static final String ARG = argumentPlaceHolder();

	/**
	 * Date arithmetic counts in days. addHours adds n/24, so 6 hours adds 0.25; weeks multiply by
	 * 7 and years become add_months of n*12. limit wraps the query and filters on ROWNUM. The
	 * greater-than compare treats a null column as above any non-null bind value, and isTrue needs
	 * a non-null, non-zero value.
	 */
	private final List<Mapping> mappings = ImmutableList.of(
			Mapping.mapping(SQLDialectTemplates.currentTimestamp(), "current_timestamp"),
			Mapping.mapping(SQLDialectTemplates.addMonths(ARG, ARG), "add_months(<<%0s>>, <<%1s>>)"),
			Mapping.mapping(SQLDialectTemplates.addWeeks(ARG, ARG), "(<<%0s>> + (<<%1s>>)*7)"),
			Mapping.mapping(SQLDialectTemplates.addDays(ARG, ARG), "(<<%0s>> + (<<%1s>>))"),
			Mapping.mapping(SQLDialectTemplates.addHours(ARG, ARG), "(<<%0s>> + (<<%1s>>)/24)"),
			Mapping.mapping(SQLDialectTemplates.addMinutes(ARG, ARG), "(<<%0s>> + (<<%1s>>)/(24*60))"),
			Mapping.mapping(SQLDialectTemplates.addSeconds(ARG, ARG), "(<<%0s>> + (<<%1s>>)/(24*60*60))"),
			Mapping.mapping(SQLDialectTemplates.addYears(ARG, ARG), "add_months(<<%0s>>, (<<%1s>>)*12)"),
			Mapping.mapping(SQLDialectTemplates.newUUID(), "sys_guid()"), Mapping.mapping(SQLDialectTemplates.nextSequenceValue(ARG), "<<%0s>>.nextval"),
			Mapping.mapping(SQLDialectTemplates.statsMode(ARG, ARG, ARG, ARG), "stats_mode(<<%0s>>.<<%1s>>)"),
			Mapping.mapping(SQLDialectTemplates.castToString(ARG), "<<%0s>>"), Mapping.mapping(SQLDialectTemplates.castLiteralToString(ARG), "<<%0s>>"),
			Mapping.mapping(SQLDialectTemplates.selectFromTableFunction(ARG), "select * from TABLE(<<%0s>>)"),
			Mapping.mapping(SQLDialectTemplates.like(ARG), "like '<<%0s>>' escape '\\'"),
			Mapping.mapping(SQLDialectTemplates.analyticFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> {
						// args[5] is not in the pattern and only switches IGNORE NULLS on. For
						// {"last_value","amount","dept","ts","",“true”} the result is
						// "last_value(amount IGNORE NULLS) over (partition by dept order by ts )";
						// any text other than "true", ignoring case, leaves the argument
						// unchanged.
						args[1] = Boolean.parseBoolean(args[5]) ? args[1] + " IGNORE NULLS" : args[1];
						// A null or empty partition removes the clause, leaving "over ( order by
						// ...)".
						args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "partition by " + args[2];
					}),
			Mapping.mapping(SQLDialectTemplates.analyticUuidFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> {
						// The UUID-specific names become plain max and min, since UUIDs are stored
						// as RAW. Any other name throws UnsupportedOperationException while the
						// template is being resolved.
						args[0] = switch (args[0]) {
						case "maxUUID" -> "max";
						case "minUUID" -> "min";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected UUID analytic function");
						};
						args[1] = Boolean.parseBoolean(args[5]) ? args[1] + " IGNORE NULLS" : args[1];
						args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "partition by " + args[2];
					}),
			Mapping.mapping(SQLDialectTemplates.analyticBooleanFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> {
						// The Boolean-specific names become plain max and min over the CHAR(1)
						// values; any other name is rejected.
						args[0] = switch (args[0]) {
						case "maxBoolean" -> "max";
						case "minBoolean" -> "min";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected Boolean analytic function");
						};
						// The IGNORE NULLS flag and the optional partition are handled exactly as
						// in the two analytic mappings above.
						args[1] = Boolean.parseBoolean(args[5]) ? args[1] + " IGNORE NULLS" : args[1];
						args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "partition by " + args[2];
					}),
			Mapping.mapping(SQLDialectTemplates.minUUID(ARG), "min(<<%0s>>)"),
			Mapping.mapping(SQLDialectTemplates.length(ARG), "length(<<%0s>>)"),
			Mapping.mapping(SQLDialectTemplates.substr(ARG, ARG, ARG), "substr(<<%0s>>, <<%1s>>, <<%2s>>)"),
			Mapping.mapping(SQLDialectTemplates.maxUUID(ARG), "max(<<%0s>>)"),
			Mapping.mapping(SQLDialectTemplates.typeSafeCompare(ARG, ARG), "(<<%0s>> = <<%1s>>)"),
			Mapping.mapping(SQLDialectTemplates.nullSafeCompare(ARG, ARG),
					"((<<%0s>> is null and <<%1s>> is null) or (<<%0s>> is not null and <<%1s>> is not null and <<%0s>> = <<%1s>>))"),
			Mapping.mapping(SQLDialectTemplates.nullSafeGreaterThanCompare(ARG, ARG),
					"((<<%0s>> is null and :<<%1s>> is not null) or (<<%0s>> > :<<%1s>>))"),
			Mapping.mapping(SQLDialectTemplates.nullSafeLessThanCompare(ARG, ARG),
					"((<<%0s>> is not null and :<<%1s>> is null) or (<<%0s>> < :<<%1s>>))"),
			Mapping.mapping(SQLDialectTemplates.nullSafeLobCompare(ARG, ARG),
					"((<<%0s>> is null and <<%1s>> is null) or (<<%0s>> is not null and <<%1s>> is not null and dbms_lob.compare(<<%0s>>, <<%1s>>) = 0))"),
			Mapping.mapping(SQLDialectTemplates.nullSafeBoolean(ARG), "CASE WHEN <<%0s>> = '1' THEN '1' ELSE '0' END"),
			Mapping.mapping(SQLDialectTemplates.selectDate(ARG), "TRUNC(<<%0s>>)"),
			Mapping.mapping(SQLDialectTemplates.normalizeEmptyString(ARG), "<<%0s>>"),
			Mapping.mapping(SQLDialectTemplates.orderByDescNullLast(ARG), "<<%0s>> DESC NULLS LAST"),
			Mapping.mapping(SQLDialectTemplates.orderByAscNullLast(ARG), "<<%0s>> ASC NULLS LAST"),
			Mapping.mapping(SQLDialectTemplates.limit(ARG, ARG), "select * from (<<%0s>>) where ROWNUM <= <<%1s>>"),
			Mapping.mapping(SQLDialectTemplates.isTrue(ARG), "(((<<%0s>>) is not null) and ((<<%0s>>) != 0))")
			 );

	/**
	 * Translate templates
	 */
	String resolveTemplate(String template) {
		// A null template throws NullPointerException before any mapping is tried.
		Preconditions.checkNotNull(template);
		return resolveTemplateWithMappings(template, mappings);
	}
}
