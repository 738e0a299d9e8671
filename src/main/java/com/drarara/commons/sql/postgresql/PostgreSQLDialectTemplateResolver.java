package com.drarara.commons.sql.postgresql;

import static com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver.Mapping.mapping;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver;
import com.drarara.commons.sql.meta.SQLDialectTemplates;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;

import java.util.List;

/**
 * Maps the dialect-neutral templates from SQLDialectTemplates to PostgreSQL; each SQL string takes
 * its arguments by position through the <<%Ns>> placeholders.
 */
@ParametersAndReturnValuesAreNonnullByDefault
class PostgreSQLDialectTemplateResolver extends AbstractSQLDialectTemplateResolver {

	private static final String ARG = argumentPlaceHolder();

	/**
	 * PostgreSQL has no min or max of a uuid or a boolean: a uuid goes through its text, and a
	 * boolean takes bool_and and bool_or. Window functions have no IGNORE NULLS, so nulls are
	 * ordered last instead, as SQL Server does.
	 */
	private static final List<Mapping> mappings = ImmutableList.of(
			mapping(SQLDialectTemplates.currentTimestamp(), "statement_timestamp()"),
			mapping(SQLDialectTemplates.addMonths(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 month')"),
			mapping(SQLDialectTemplates.addYears(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 year')"),
			mapping(SQLDialectTemplates.addWeeks(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 week')"),
			mapping(SQLDialectTemplates.addDays(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 day')"),
			mapping(SQLDialectTemplates.addHours(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 hour')"),
			mapping(SQLDialectTemplates.addMinutes(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 minute')"),
			mapping(SQLDialectTemplates.addSeconds(ARG, ARG), "(<<%0s>> + (<<%1s>>) * interval '1 second')"),
			mapping(SQLDialectTemplates.newUUID(), "uuid_generate_v1()"),
			mapping(SQLDialectTemplates.nextSequenceValue(ARG), "nextval('<<%0s>>')"),
			mapping(SQLDialectTemplates.statsMode(ARG, ARG, ARG, ARG), "mode() within group (order by <<%0s>>.<<%1s>>)"),
			mapping(SQLDialectTemplates.castToString(ARG), "cast(<<%0s>> as text)"),
			mapping(SQLDialectTemplates.castLiteralToString(ARG), "cast(<<%0s>> as text)"),
			mapping(SQLDialectTemplates.selectFromTableFunction(ARG), "select * from <<%0s>>"),
			mapping(SQLDialectTemplates.like(ARG), "like '<<%0s>>' escape '\\'"),
			mapping(SQLDialectTemplates.analyticFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> window(args)),
			mapping(SQLDialectTemplates.analyticUuidFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"cast(<<%0s>>(cast(<<%1s>> as text)) over (<<%2s>> order by <<%3s>> <<%4s>>) as uuid)",
					args -> {
						// args[0] is rewritten before window runs, which reads only args[1],
						// args[2], args[3] and args[5]. The text is cast back to uuid after max or
						// min; any other function name fails here rather than reaching the SQL.
						args[0] = switch (args[0]) {
						case "maxUUID" -> "max";
						case "minUUID" -> "min";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected UUID analytic function");
						};
						window(args);
					}),
			mapping(SQLDialectTemplates.analyticBooleanFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG),
					"<<%0s>>(<<%1s>>) over (<<%2s>> order by <<%3s>> <<%4s>>)",
					args -> {
						// Over booleans, bool_or is true when any row is true, as a max would be,
						// and bool_and only when all are, as a min would be.
						args[0] = switch (args[0]) {
						case "maxBoolean" -> "bool_or";
						case "minBoolean" -> "bool_and";
						default -> throw new UnsupportedOperationException(args[0] + ": unexpected Boolean analytic function");
						};
						window(args);
					}),
			mapping(SQLDialectTemplates.minUUID(ARG), "cast(min(cast(<<%0s>> as text)) as uuid)"),
			mapping(SQLDialectTemplates.maxUUID(ARG), "cast(max(cast(<<%0s>> as text)) as uuid)"),
			mapping(SQLDialectTemplates.length(ARG), "length(<<%0s>>)"),
			mapping(SQLDialectTemplates.substr(ARG, ARG, ARG), "substr(<<%0s>>, <<%1s>>, <<%2s>>)"),
			mapping(SQLDialectTemplates.typeSafeCompare(ARG, ARG), "(cast(<<%0s>> as text) = cast(<<%1s>> as text))"),
			mapping(SQLDialectTemplates.nullSafeCompare(ARG, ARG), "(<<%0s>> is not distinct from <<%1s>>)"),
			// Nulls sort last in ascending order, as if greater than any value. Each occurrence of the
			// parameter is compared with the column, which gives it its type, even when it is null.
			mapping(SQLDialectTemplates.nullSafeGreaterThanCompare(ARG, ARG),
					"((<<%0s>> is null and <<%0s>> is distinct from :<<%1s>>) or (<<%0s>> > :<<%1s>>))"),
			mapping(SQLDialectTemplates.nullSafeLessThanCompare(ARG, ARG),
					"((<<%0s>> is not null and (<<%0s>> = :<<%1s>>) is null) or (<<%0s>> < :<<%1s>>))"),
			mapping(SQLDialectTemplates.nullSafeLobCompare(ARG, ARG), "(<<%0s>> is not distinct from <<%1s>>)"),
			mapping(SQLDialectTemplates.nullSafeBoolean(ARG), "coalesce(<<%0s>>, false)"),
			mapping(SQLDialectTemplates.selectDate(ARG), "date_trunc('day', <<%0s>>)"),
			mapping(SQLDialectTemplates.normalizeEmptyString(ARG), "NULLIF(<<%0s>>, '')"),
			mapping(SQLDialectTemplates.orderByDescNullLast(ARG), "<<%0s>> DESC NULLS LAST"),
			mapping(SQLDialectTemplates.orderByAscNullLast(ARG), "<<%0s>> ASC NULLS LAST"),
			mapping(SQLDialectTemplates.limit(ARG, ARG), "<<%0s>> LIMIT <<%1s>>"),
			mapping(SQLDialectTemplates.isTrue(ARG), "coalesce((<<%0s>>), false)")
			);

	/**
	 * Orders the rows with a null value last when nulls are to be skipped, and turns the grouping
	 * columns into the partition by clause, none when empty.
	 */
	private static void window(String[] args) {
		// When args[5] parses as true, nulls of the argument sort last, since false orders before
		// true: argument x ordered by d becomes "(x) is null, d", and args[4] then applies only to
		// d. Any other text, or null, leaves the order alone. args[5] itself is kept, and these
		// templates never refer to <<%5s>>.
		args[3] = Boolean.parseBoolean(args[5]) ? "(" + args[1] + ") is null, " + args[3] : args[3];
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
