package com.drarara.commons.sql.snowflake;

import static com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver.Mapping.mapping;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.List;

/**
 * Maps the dialect-neutral templates from SQLDialectTemplates to Snowflake SQL; each SQL string
 * takes its arguments by position through the <<%Ns>> placeholders.
 */
@ParametersAndReturnValuesAreNonnullByDefault
class SnowflakeDialectTemplateResolver extends AbstractSQLDialectTemplateResolver {

	private static final String ARG = argumentPlaceHolder();

	/**
	 * UUIDs are stored as text and booleans as BOOLEAN, so min and max of a UUID are plain min and
	 * max. Booland_agg and boolor_agg take no order or frame in a window, so a boolean's goes
	 * through min and max of 0 and 1. Min and max skip nulls and take no IGNORE NULLS.
	 */
	private static final List<Mapping> mappings = ImmutableList.of(
			mapping(SQLDialectTemplates.currentTimestamp(), "current_timestamp"),
			mapping(SQLDialectTemplates.addMonths(ARG, ARG), "dateadd(month, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addYears(ARG, ARG), "dateadd(year, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addWeeks(ARG, ARG), "dateadd(week, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addDays(ARG, ARG), "dateadd(day, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addHours(ARG, ARG), "dateadd(hour, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addMinutes(ARG, ARG), "dateadd(minute, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.addSeconds(ARG, ARG), "dateadd(second, <<%1s>>, <<%0s>>)"),
			mapping(SQLDialectTemplates.newUUID(), "uuid_string()"),
			mapping(SQLDialectTemplates.nextSequenceValue(ARG), "<<%0s>>.nextval"),
			mapping(SQLDialectTemplates.statsMode(ARG, ARG, ARG, ARG), "mode(<<%0s>>.<<%1s>>)"),
			mapping(SQLDialectTemplates.castToString(ARG), "cast(<<%0s>> as varchar)"),
			mapping(SQLDialectTemplates.castLiteralToString(ARG), "<<%0s>>"),
			mapping(SQLDialectTemplates.selectFromTableFunction(ARG), "select * from table(<<%0s>>)"),
			// The escape character is a backslash, itself escaped inside a Snowflake literal, as are
			// those of the pattern.
			mapping(SQLDialectTemplates.like(ARG), "like '<<%0s>>' escape '\\\\'",
					args -> args[0] = args[0].replace("\\", "\\\\")),
			// IGNORE NULLS comes after the function's parentheses in Snowflake.
			mapping(SQLDialectTemplates.analyticFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>)<<%5s>> over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> window(args)),
			mapping(SQLDialectTemplates.analyticUuidFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> {
						// args[0] is rewritten before window, which never reads it. UUIDs are text
						// here, so max and min compare their strings and no cast is needed; any
						// other name fails.
						args[0] = switch (args[0]) {
						case "maxUUID" -> "max";
						case "minUUID" -> "min";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected UUID analytic function");
						};
						window(args);
					}),
			mapping(SQLDialectTemplates.analyticBooleanFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"(<<%0s>>(case when <<%1s>> then 1 when not <<%1s>> then 0 end) over (<<%2s>> order by <<%3s>> <<%4s>>) = 1)",
					args -> {
						// True counts as 1 and false as 0, so max is 1 when any row is true and
						// min is 1 only when all are. "= 1" turns that back into a boolean, which
						// is null when the window holds only nulls.
						args[0] = switch (args[0]) {
						case "maxBoolean" -> "max";
						case "minBoolean" -> "min";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected Boolean analytic function");
						};
						window(args);
					}),
			mapping(SQLDialectTemplates.minUUID(ARG), "min(<<%0s>>)"),
			mapping(SQLDialectTemplates.maxUUID(ARG), "max(<<%0s>>)"),
			mapping(SQLDialectTemplates.length(ARG), "length(<<%0s>>)"),
			mapping(SQLDialectTemplates.substr(ARG, ARG, ARG), "substr(<<%0s>>, <<%1s>>, <<%2s>>)"),
			mapping(SQLDialectTemplates.typeSafeCompare(ARG, ARG), "(<<%0s>> = <<%1s>>)"),
			mapping(SQLDialectTemplates.nullSafeCompare(ARG, ARG), "(<<%0s>> is not distinct from <<%1s>>)"),
			// Nulls sort last in ascending order, as if greater than any value.
			mapping(SQLDialectTemplates.nullSafeGreaterThanCompare(ARG, ARG),
					"((<<%0s>> is null and :<<%1s>> is not null) or (<<%0s>> > :<<%1s>>))"),
			mapping(SQLDialectTemplates.nullSafeLessThanCompare(ARG, ARG),
					"((<<%0s>> is not null and :<<%1s>> is null) or (<<%0s>> < :<<%1s>>))"),
			mapping(SQLDialectTemplates.nullSafeLobCompare(ARG, ARG), "(<<%0s>> is not distinct from <<%1s>>)"),
			mapping(SQLDialectTemplates.nullSafeBoolean(ARG), "coalesce(<<%0s>>, false)"),
			mapping(SQLDialectTemplates.selectDate(ARG), "date_trunc('day', <<%0s>>)"),
			mapping(SQLDialectTemplates.normalizeEmptyString(ARG), "NULLIF(<<%0s>>, '')"),
			mapping(SQLDialectTemplates.orderByDescNullLast(ARG), "<<%0s>> DESC NULLS LAST"),
			mapping(SQLDialectTemplates.orderByAscNullLast(ARG), "<<%0s>> ASC NULLS LAST"),
			mapping(SQLDialectTemplates.limit(ARG, ARG), "<<%0s>> limit <<%1s>>"),
			mapping(SQLDialectTemplates.isTrue(ARG), "coalesce((<<%0s>>), false)")
			);

	/**
	 * Turns the skip-nulls flag into the IGNORE NULLS clause and the grouping columns into the
	 * partition by clause, none when empty.
	 */
	private static void window(String[] args) {
		// The flag becomes " IGNORE NULLS", with its leading space, or nothing: first_value over x
		// with true gives "first_value(x) IGNORE NULLS over (...)". The UUID and boolean templates
		// leave <<%5s>> out, as min and max skip nulls anyway.
		args[5] = Boolean.parseBoolean(args[5]) ? " IGNORE NULLS" : "";
		// Grouping columns "a, b" give "partition by a, b"; null or empty gives no clause.
		args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "partition by " + args[2];
	}

	/**
	 * A null template fails at once with a NullPointerException.
	 */
	String resolveTemplate(String template) {
		Preconditions.checkNotNull(template);
		return resolveTemplateWithMappings(template, mappings);
	}
}
