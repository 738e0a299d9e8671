/*
 * Translates the dialect-neutral templates built by SQLDialectTemplates into SQL Server syntax.
 * Each mapping pairs a template, built with placeholder arguments, with a SQL Server string whose
 * <<%Ns>> markers take argument N. Some mappings also carry a lambda that rewrites the argument
 * array before it is substituted. resolveTemplate hands the static mapping list to the inherited
 * resolveTemplateWithMappings, which does the matching and substitution.
 */
package com.drarara.commons.sql.sqlserver;

import static com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver.Mapping.mapping;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.drarara.commons.sql.meta.AbstractSQLDialectTemplateResolver;
import com.drarara.commons.sql.meta.SQLDialectTemplates;

import java.util.List;

public class SQLServerDialectTemplateResolver extends AbstractSQLDialectTemplateResolver {

    /**
     * The base class's placeholder, passed to every SQLDialectTemplates builder so that each
     * mapping key is the generic pattern rather than a concrete call.
     */
    private final static String ARG = argumentPlaceHolder();

    /**
     * SQL Server's dateadd takes interval, number, date, so these templates put argument 1 in the
     * number slot and argument 0 in the date slot.
     */
    private final static List<Mapping> mappings = ImmutableList.of(
            mapping(SQLDialectTemplates.currentTimestamp(), "SYSDATETIME()")
            , mapping(SQLDialectTemplates.addMonths(ARG, ARG), "dateadd(month, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addYears(ARG, ARG), "dateadd(year, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addWeeks(ARG, ARG), "dateadd(week, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addDays(ARG, ARG), "dateadd(day, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addHours(ARG, ARG), "dateadd(hour, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addMinutes(ARG, ARG), "dateadd(minute, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.addSeconds(ARG, ARG), "dateadd(second, <<%1s>>, <<%0s>>)")
            , mapping(SQLDialectTemplates.newUUID(), "newid()")
            , mapping(SQLDialectTemplates.nextSequenceValue(ARG), "next value for <<%0s>>")
            , mapping(SQLDialectTemplates.statsMode(ARG,ARG,ARG,ARG), "(select top 1 sq.<<%1s>> from (<<%2s>>) sq where sq.<<%3s>> = <<%0s>>.<<%3s>>  group by sq.<<%1s>> order by count(sq.<<%1s>>) desc)")
            , mapping(SQLDialectTemplates.castToString(ARG),"cast(<<%0s>> as nvarchar(max))")


            , mapping(SQLDialectTemplates.castLiteralToString(ARG), "N<<%0s>>")
            , mapping(SQLDialectTemplates.like(ARG), "like '<<%0s>>' escape '\\'")

            , mapping(SQLDialectTemplates.selectFromTableFunction(ARG), "select * from <<%0s>>")


            , mapping(SQLDialectTemplates.analyticFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG)
                , "<<%0s>>(<<%1s>>) OVER (<<%2s>> ORDER BY <<%3s>> <<%4s>>)"
                , args -> {
                    // When args[5] parses as true, a null-flag sort key goes before the caller's
                    // ordering so rows whose argument is null sort last. For example, args[1]="x"
                    // and args[3]="d" give "CASE WHEN x IS NULL THEN 1 ELSE 0 END, d". Any other
                    // value, including null, leaves args[3] unchanged.
                    args[3] = Boolean.parseBoolean(args[5]) ? "CASE WHEN " + args[1] + " IS NULL THEN 1 ELSE 0 END, " + args[3] : args[3];
                    // A null or empty partition list becomes "", leaving OVER with only ORDER BY.
                    // Otherwise "a" becomes "PARTITION BY a".
                    args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "PARTITION BY " + args[2];
                }
            )

            , mapping(SQLDialectTemplates.analyticUuidFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG)
                , "cast(<<%0s>>(cast(<<%1s>> as nvarchar(36))) OVER (<<%2s>> ORDER BY <<%3s>> <<%4s>>) as uniqueidentifier)"
                , args -> {
                    // Only the two UUID function names are accepted; they are replaced by the
                    // plain SQL aggregate names. A null name makes the string switch throw
                    // NullPointerException.
                    switch (args[0]) {
                        case "minUUID":
                            args[0] = "min";
                            break;
                        case "maxUUID":
                            args[0] = "max";
                            break;
                        default:
                            // Any other function name fails here instead of producing SQL.
                            throw new UnsupportedOperationException(args[0] + ": unexpected UUID analytic function");
                    }
                    // Same null-last ordering and partition rewrite as the general analytic
                    // mapping. It runs after the name check, so an unknown name never reaches it.
                    args[3] = Boolean.parseBoolean(args[5]) ? "CASE WHEN " + args[1] + " IS NULL THEN 1 ELSE 0 END, " + args[3] : args[3];
                    args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "PARTITION BY " + args[2];
                }
            )

            , mapping(SQLDialectTemplates.analyticBooleanFunctionWithWindow(ARG, ARG, ARG, ARG, ARG, ARG)
                , "cast(<<%0s>>(cast (<<%1s>> as varchar)) OVER (<<%2s>> ORDER BY <<%3s>> <<%4s>>) as bit)"
                , args -> {
                    // The boolean variant accepts only these two names. The template aggregates
                    // the value as varchar and casts the result back to bit.
                    switch (args[0]) {
                        case "minBoolean":
                            args[0] = "min";
                            break;
                        case "maxBoolean":
                            args[0] = "max";
                            break;
                        default:
                            throw new UnsupportedOperationException(args[0] + ": unexpected UUID analytic function");
                    }
                    // Same ordering and partition handling as the other analytic mappings.
                    args[3] = Boolean.parseBoolean(args[5]) ? "CASE WHEN " + args[1] + " IS NULL THEN 1 ELSE 0 END, " + args[3] : args[3];
                    args[2] = Strings.isNullOrEmpty(args[2]) ? "" : "PARTITION BY " + args[2];
                }
            )

            , mapping(SQLDialectTemplates.minUUID(ARG), "cast(min(cast(<<%0s>> as nvarchar(36))) as uniqueidentifier)")
            , mapping(SQLDialectTemplates.maxUUID(ARG), "cast(max(cast(<<%0s>> as nvarchar(36))) as uniqueidentifier)")

            , mapping(SQLDialectTemplates.typeSafeCompare(ARG, ARG), "(cast(<<%0s>> as nvarchar(max)) = cast(<<%1s>> as nvarchar(max)))")

            , mapping(SQLDialectTemplates.nullSafeCompare(ARG, ARG), "((<<%0s>> is null and <<%1s>> is null) or (<<%0s>> is not null and <<%1s>> is not null and <<%0s>> = <<%1s>>))")
            , mapping(SQLDialectTemplates.nullSafeGreaterThanCompare(ARG, ARG), "((<<%0s>> is not null and :<<%1s>> is null) or (<<%0s>> > :<<%1s>>))")
            , mapping(SQLDialectTemplates.nullSafeLessThanCompare(ARG, ARG), "((<<%0s>> is null and :<<%1s>> is not null) or (<<%0s>> < :<<%1s>>))")
            , mapping(SQLDialectTemplates.nullSafeLobCompare(ARG, ARG), "((<<%0s>> is null and <<%1s>> is null) or (<<%0s>> is not null and <<%1s>> is not null and <<%0s>> = <<%1s>>))")
            , mapping(SQLDialectTemplates.nullSafeBoolean(ARG), "CASE WHEN <<%0s>> = 1 THEN 1 ELSE 0 END")

            , mapping(SQLDialectTemplates.selectDate(ARG), "<<%0s>>")

            , mapping(SQLDialectTemplates.length(ARG), "len(<<%0s>>)")
            , mapping(SQLDialectTemplates.substr(ARG, ARG, ARG), "substring(<<%0s>>, <<%1s>>, <<%2s>>)")
            , mapping(SQLDialectTemplates.normalizeEmptyString(ARG), "NULLIF(<<%0s>>, '')")

            , mapping(SQLDialectTemplates.orderByDescNullLast(ARG), "<<%0s>> DESC")
            , mapping(SQLDialectTemplates.orderByAscNullLast(ARG), "(CASE WHEN <<%0s>> IS NULL THEN 1 ELSE 0 END) ASC, <<%0s>> ASC")

            , mapping(SQLDialectTemplates.limit(ARG, ARG), "<<%0s>> offset 0 rows fetch next  <<%1s>> rows only")

            , mapping(SQLDialectTemplates.isTrue(ARG), "(((<<%0s>>) is not null) and ((<<%0s>>) != 0))")
    );


    /**
     * Package-private entry point. Resolution is driven entirely by the static mappings list, so
     * supporting a new template means adding a mapping above.
     */
    String resolveTemplate(String template) {
        // A null template fails with NullPointerException before any mapping is tried.
        Preconditions.checkNotNull(template);
        return resolveTemplateWithMappings(template, mappings);
    }
}
