package com.drarara.commons.sql.helper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;
import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;
import com.drarara.commons.util.collections.GuavaCollectors;
import com.drarara.commons.util.lang.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Simple helper for executing simple SQL requests (insert, select, update, ...). Works with {@link Map} to generate
 * fancy SQL so that you don't have to write some.
 * <p>
 * The following features are available:
 * <ul>
 *   <li>Generate {@code select * from something where x = :something [ and y = :somethingElse... ]}</li>
 *   <li>Generate {@code insert into something (x[, y ...]) values(:something[, :somethingElse...])}</li>
 *   <li>Generate {@code update something set x = :xParam[, y = somethingElse ...] where z = :zParam[ and ...} with implicit null on {@code null} parameter values</li>
 *   <li>Generate {@code delete from something} and {@code delete from something where a = :abc}</li>
 * </ul>
 * <p>
 * Limitations brought by mapping using maps are:
 * <ul>
 *   <li>Keys (expressed within the maps, which, for maps, are most of the time column names) must be unique (otherwise, try something smarter)</li>
 *   <li>Your keys name shall be SQL compatible column names ("camelCaseFTW" does not work very well with some DB)</li>
 *   <li>You cannot use the same parameter several times in your statement</li>
 *   <li>You have do not have a deep control on generated SQL (might change)</li>
 * </ul>
 * So it is very simply mapping but useful methods. If your requests are too complicated, feel free to fork and come
 * with a better solution...
 */
@ParametersAndReturnValuesAreNonnullByDefault
public abstract class SimpleJdbcHelper {
    private static final Logger logger = LoggerFactory.getLogger(SimpleJdbcHelper.class);

    /**
     * Replaceable through setJdbcOperationsFactory. Every public method applies the factory again
     * on each call, so a replacement takes effect on the next call, with no instance cached
     * between calls.
     */
    private static Function<DataSource, NamedParameterJdbcOperations> jdbcOperationsFactory = CustomExceptionTranslatorSupport::namedParameterJdbcTemplate;
    /**
     * Replaceable through setSqlRequestBuilderFactory. The default constructor reads the database
     * type from DBMeta for the data source, and it runs again on every request.
     */
    private static Function<DataSource, SqlRequestBuilder> sqlRequestBuilderFactory = SqlRequestBuilder::new;

    /**
     * Sets (or reset) the factory used to build {@link NamedParameterJdbcOperations} which goal is to use
     * another implementation an any data source.
     */
    static void setJdbcOperationsFactory(Function<DataSource, NamedParameterJdbcOperations> factory) {
        // The field is static and not volatile, so the change is global to every caller and
        // carries no cross-thread visibility guarantee. Passing null makes every later request
        // fail with a NullPointerException.
        SimpleJdbcHelper.jdbcOperationsFactory = factory;
    }

    private static NamedParameterJdbcOperations namedParameterJdbcOperations(DataSource dataSource) {
        return jdbcOperationsFactory.apply(dataSource);
    }

    /**
     * Sets (or reset) the factory used to build {@link SqlRequestBuilder} which goal is to use
     * another implementation an any data source.
     * <p><b>There is no real reason to use this method: use with caution.</b></p>
     */
    static void setSqlRequestBuilderFactory(Function<DataSource, SqlRequestBuilder> factory) {
        // Same rules as setJdbcOperationsFactory: the change is global and static, and a null
        // factory breaks every later request.
        SimpleJdbcHelper.sqlRequestBuilderFactory = factory;
    }

    private static SqlRequestBuilder sqlRequestBuilder(DataSource dataSource) {
        return sqlRequestBuilderFactory.apply(dataSource);
    }

    /**
     * Selects all rows in the table/view and transform thems using a {@link RowMapper}.
     */
    public static <T> List<T> selectAll(DataSource dataSource, String tableName, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(rowMapper);

        // With an empty map the builder emits no where clause, so every row is returned. The
        // one-argument select builder is the only select variant that accepts an empty map.
        Map<String, Object> whereParams = ImmutableMap.of();
        final String request = sqlRequestBuilder(dataSource).select(tableName, whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).query(request, whereParams, rowMapper);
    }

    /**
     * Selects rows in the table/view using where parameters and transform thems using a {@link RowMapper}.
     */
    public static <T> List<T> selectAll(DataSource dataSource, String tableName, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        final String request = sqlRequestBuilder(dataSource).select(tableName, whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).query(request, whereParams, rowMapper);
    }

    /**
     * Selects a single row in the table/view using where parameters and transform it using a {@link RowMapper}.
     *
     * <p>This methods throws an exception if the select statement does not return exactly one row.</p>
     *
     * @return The object transformed using the row mapper (may be {@code null} if the row mapper returns {@code null})
     */
    @Nullable
    public static <T> T select(DataSource dataSource, String tableName, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        // queryForObject throws when the query returns zero rows or more than one row. The result
        // can still be null if the row mapper returns null.
        final String request = sqlRequestBuilder(dataSource).select(tableName, whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, rowMapper);
    }

    /**
     * Selects a single row in the table/view using where parameters and transform it using a {@link RowMapper}.
     *
     * @return An {@link Optional} with the transformed object (if a single row is found) or an empty {@link Optional} (if no single row was found).
     * @see #select(DataSource, String, Map, RowMapper)
     */
    public static <T> Optional<T> selectOptional(DataSource dataSource, String tableName, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        final String request = sqlRequestBuilder(dataSource).select(tableName, whereParams);
        logRequest(request, whereParams);
        try {
            // ofNullable covers a row mapper that returns null for the single row. That case also
            // yields an empty Optional, so it cannot be told apart from "no row".
            return Optional.ofNullable(namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, rowMapper));
        } catch (IncorrectResultSizeDataAccessException ignore) {
            return Optional.empty();
        }
    }

    /**
     * Selects a single row in the table/view using where parameters and transform it the matching Java object.
     *
     * @return An {@link Optional} with the selected object (if a single row is found) or an empty {@link Optional} (if no single row was found).
     * @see #selectOptional(DataSource, String, Map, RowMapper)
     */
    public static <T> Optional<T> selectOptional(DataSource dataSource, String tableName, Map<String, Object> whereParams, Class<T> returnedType) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(returnedType);

        final String request = sqlRequestBuilder(dataSource).select(tableName, whereParams);
        logRequest(request, whereParams);
        try {
            // A single NULL column value converts to null and ends up as an empty Optional,
            // exactly as if no row matched.
            return Optional.ofNullable(namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, returnedType));
        } catch (IncorrectResultSizeDataAccessException ignore) {
            return Optional.empty();
        }
    }

    /**
     * Selects rows in the table/view using where parameters and transform thems using a {@link RowMapper}.
     */
    public static <T> List<T> selectAll(DataSource dataSource, String tableName, Collection<Column> columns, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        // This builder select rejects an empty whereParams with IllegalArgumentException, so this
        // overload cannot list a whole table. The columns argument is not checked here and is
        // rejected by the builder when null.
        final String request = sqlRequestBuilder(dataSource).select(tableName, columns, whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).query(request, whereParams, rowMapper);
    }

    /**
     * Selects one column on all rows in the table/view using where parameters and return the column value as requested type (which must match the SQL type).
     */
    public static <T> List<T> selectAll(DataSource dataSource, String tableName, Column column, Map<String, Object> whereParams, Class<T> requiredType) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(requiredType);

        // ImmutableSet.of throws on a null column before any SQL is built.
        final String request = sqlRequestBuilder(dataSource).select(tableName, ImmutableSet.of(column), whereParams);
        logRequest(request, whereParams);
        // queryForList with a Class expects exactly one column per row, and each value is
        // converted to that type.
        return namedParameterJdbcOperations(dataSource).queryForList(request, whereParams, requiredType);
    }

    /**
     * Selects distinct values of one column.
     *
     * @param column Column (with optional alias) to select
     */
    public static <T> List<T> selectAllDistinct(DataSource dataSource, String tableName, Column column, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(rowMapper);

        Map<String, Object> whereParams = ImmutableMap.of();
        // selectDistinct is the only column-based builder that allows an empty where map, which is
        // what makes an unfiltered distinct possible.
        final String request = sqlRequestBuilder(dataSource).selectDistinct(tableName, ImmutableSet.of(column), whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).query(request, whereParams, rowMapper);
    }

    /**
     * Selects a single row in the table/view using where parameters and transform it using a {@link RowMapper}.
     *
     * @return The object transformed using the row mapper
     */
    public static <T> T select(DataSource dataSource, String tableName, Collection<Column> columns, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        final String request = sqlRequestBuilder(dataSource).select(tableName, columns, whereParams);
        logRequest(request, whereParams);
        // Throws when the row count is not exactly one, as with the other single-row select.
        return namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, rowMapper);
    }

    /**
     * Selects a single column in the table/view using where parameters and transform it the matching Java object.
     *
     * @return The selected value converted to the required type
     */
    public static <T> T select(DataSource dataSource, String tableName, Column column, Map<String, Object> whereParams, Class<T> requiredType) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(requiredType);

        final String request = sqlRequestBuilder(dataSource).select(tableName, ImmutableSet.of(column), whereParams);
        logRequest(request, whereParams);
        return namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, requiredType);
    }

    /**
     * Selects a single row in the table/view using where parameters and transform it using a {@link RowMapper}.
     *
     * @return An {@link Optional} with the transformed object (if a single row is found) or an empty {@link Optional} (if no single row was found).
     * @see #select(DataSource, String, Collection, Map, RowMapper)
     */
    public static <T> Optional<T> selectOptional(DataSource dataSource, String tableName, Collection<Column> columns, Map<String, Object> whereParams, RowMapper<T> rowMapper) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(rowMapper);

        final String request = sqlRequestBuilder(dataSource).select(tableName, columns, whereParams);
        logRequest(request, whereParams);
        try {
            // As in the other row-mapper overload, a row mapper that returns null for the matched
            // row gives an empty result.
            return Optional.ofNullable(namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, rowMapper));
        } catch (IncorrectResultSizeDataAccessException ignore) {
            return Optional.empty();
        }
    }

    /**
     * Returns the number of matching rows.
     */
    public static long selectCount(DataSource dataSource, String tableName, Map<String, Object> whereParams) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);

        // An empty whereParams is rejected by the builder, so there is no count of a whole table.
        final String request = sqlRequestBuilder(dataSource).selectCount(tableName, whereParams);
        logRequest(request, whereParams);
        // count(*) always returns one row, so queryForObject never hits a result size error here.
        // The result is boxed in a Long and then unboxed to long.
        return namedParameterJdbcOperations(dataSource).queryForObject(request, whereParams, Long.class);
    }

    /**
     * Simple {@code insert} with provides values.
     *
     * @param params Map of the parameters to insert. Note that for the insertion order of the columns won't be specified.
     */
    public static void insert(DataSource dataSource, String tableName, Map<String, Object> params) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(params);

        final String request = sqlRequestBuilder(dataSource).insert(tableName, params);
        logRequest(request, params);
        // Column order follows the iteration order of params, and the SQL and the bindings are
        // both built from the same map.
        namedParameterJdbcOperations(dataSource).update(request, params);
    }

    /**
     * Simple {@code update} with provided values on a table and a where clause. Note that not updated parameters are NOT
     * set to {@code null}. The SQL request will fail if the number of updated rows is not equal to 1.
     * <p>
     *
     * @param params Map of the values to set.
     */
    public static void updateSingle(DataSource dataSource, String tableName, Map<String, Object> whereParams, Map<String, Object> params) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(params);

        // The copy keeps the caller's params map unchanged. The merger adds the where values into
        // this copy, renaming any key that collides with a set key, so both clauses can bind the
        // same column name with different values.
        final Map<String, Object> bindings = new HashMap<>(params);
        // whereParams is swapped for the renamed view. Its keys are the placeholders the where
        // clause will reference, while the builder maps them back to column names through
        // originalKey.
        whereParams = JdbcParamMerger.mergeRenamingKeys(whereParams, bindings);

        final String request = sqlRequestBuilder(dataSource).update(tableName, whereParams, params);
        // Only the set values are logged. Where values that were merged under renamed keys do not
        // show up expanded in the debug output.
        logRequest(request, params);
        int update = namedParameterJdbcOperations(dataSource).update(request, bindings);
        // The statement runs and is not rolled back here when the count is wrong. Any rollback
        // depends on the caller's surrounding transaction.
        if (update != 1) {
            throw new JdbcUpdateAffectedIncorrectNumberOfRowsException("Update should be applied to a single row (found "+update+" row(s) instead)", 1, update);
        }
    }

    /**
     * Simple {@code update} with provided values on a table and a where clause. Note that not updated parameters are NOT
     * set to {@code null}.
     * <p>
     *
     * @param params Map of the values to set.
     */
    public static int updateAll(DataSource dataSource, String tableName, Map<String, Object> whereParams, Map<String, Object> params) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        Preconditions.checkNotNull(params);

        // Same merge as updateSingle: the set and where values share one binding map, and
        // colliding where keys are renamed.
        final Map<String, Object> bindings = new HashMap<>(params);
        whereParams = JdbcParamMerger.mergeRenamingKeys(whereParams, bindings);

        final String request = sqlRequestBuilder(dataSource).update(tableName, whereParams, params);
        logRequest(request, params);
        // Returns the affected row count, which may be zero. The builder rejects an empty where
        // map, so this never updates a whole table.
        return namedParameterJdbcOperations(dataSource).update(request, bindings);
    }

    /**
     * Simple {@code merge} with provided match condition values to specify which rows should be updated if the statement
     * matches another row.
     * If there is no matching rows, the entry is added. Note that not updated parameters are NOT set to {@code null}
     * (if updated), and that other parameters values are not updated either (if not updated). No effects implies that
     * you should remove parameters with {@code null} values by yourself or it may lead to exception (at runtime, on the
     * SQL request).
     * Use with caution.
     * <p>
     *
     * @param onParams Map of the values to match.
     */
    public static int upsert(DataSource dataSource, String tableName, Map<String, Object> onParams, Map<String, Object> updateParams) {
        return upsert(dataSource, tableName, onParams, updateParams, Collections.emptyMap());
    }

    /**
     * Simple {@code merge} with provided match condition values to specify which rows should be updated if the statement
     * matches another row.
     * If there is no matching rows, the entry is added. Note that not updated parameters are NOT set to {@code null}
     * (if updated), and that other parameters values are not updated either (if not updated). No effects implies that
     * you should remove parameters with {@code null} values by yourself or it may lead to exception (at runtime, on the
     * SQL request).
     * Use with caution.
     * <p>
     * During an insertion, parameters' order respect the following rules:
     * <ul>
     *   <li>values from {@code onParams} then,</li>
     *   <li>values from {@code otherInsertParams}, then,</li>
     *   <li>values from {@code updateParams} except the values contained within {@code otherInsertParams}.</li>
     * </ul>
     * Therefore, an "inserted row" shall have its primary key values set based on {@code onParams}, then its "non default/null"
     * values must be set in {@code updateParams} and " non default non updateable columns" must be in {@code otherInsertParams}.
     *
     * @param onParams     Map of the values to match.
     * @param updateParams Map of the parameters to insert. Note that the iteration order of this map will change per the known limitations of using maps.
     * @throws IllegalArgumentException If {@code onParams} shares a key with {@code otherInsertParams} or {@code updateParams},
     *                                  which is invalid as it could be resolved as the value from {@code otherInsertParams}
     *                                  first and then erased by the value from {@code onParams}
     * @see JdbcParamMerger JdbcParamMerger: use one of this if any of {@code onParams}, {@code updateParams} or {@code otherInsertParams} uses the same parameter name to pass different values/values linked by business rules.
     */
    public static int upsert(DataSource dataSource, String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> otherInsertParams) throws IllegalArgumentException {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(onParams);
        Preconditions.checkNotNull(updateParams);
        Preconditions.checkNotNull(otherInsertParams);
        // onParams keys must not appear in the other maps. Otherwise a later put would overwrite
        // the match value in the shared binding and insert maps, and the statement would bind the
        // wrong value.
        for (String key : onParams.keySet()) {
            if (otherInsertParams.containsKey(key)) {
                throw new IllegalArgumentException("Parameter " + key + " is present both in onParams and otherInsertParams. This is probably not wanted.");
            } else if (updateParams.containsKey(key)) {
                throw new IllegalArgumentException("Parameter " + key + " is present both in onParams and updateParams. This is probably not wanted.");
            }
        }

        // Linked maps keep the documented insert column order: first onParams, then
        // otherInsertParams, then the remaining updateParams.
        final Map<String, Object> bindings = new LinkedHashMap<>(updateParams);
        Map<String, Object> insertParams = new LinkedHashMap<>(onParams);
        insertParams.putAll(otherInsertParams);
        // The match and extra insert values are merged into the bindings, which already hold the
        // update values. Keys are renamed when they clash with a binding that has a different
        // value.
        insertParams = JdbcParamMerger.mergeRenamingKeys(insertParams, bindings);
        // Update values missing from otherInsertParams are also inserted, so a new row receives
        // them. Keys present in otherInsertParams keep the insert-only value.
        for (Map.Entry<String, Object> entry : updateParams.entrySet()) {
            if (!otherInsertParams.containsKey(entry.getKey())) {
                // The key is renamed only on a clash. For an update key that is already bound with
                // the same value, the existing placeholder is reused.
                String key = JdbcParamMerger.mergeRenamingKey(entry.getKey(), entry.getValue(), bindings);
                insertParams.put(key, entry.getValue());
            }
        }
        // onParams is passed as the caller gave it, not renamed, while insertParams carries the
        // merged keys. The match clause therefore uses the original key names as placeholders.
        final String request = sqlRequestBuilder(dataSource).upsert(tableName, onParams, updateParams, insertParams);
        logRequest(request, bindings);
        return namedParameterJdbcOperations(dataSource).update(request, bindings);
    }

    /**
     * Full table truncation using {@code delete}.
     */
    public static void delete(DataSource dataSource, String tableName) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);

        Map<String, Object> whereParams = ImmutableMap.of();
        final String request = sqlRequestBuilder(dataSource).delete(tableName, whereParams);
        logRequest(request, whereParams);
        // With the empty map the builder emits no where clause, so every row of the table is
        // deleted.
        namedParameterJdbcOperations(dataSource).update(request, whereParams);
    }

    /**
     * {@code delete} with a where clause.
     */
    public static void delete(DataSource dataSource, String tableName, Map<String, Object> whereParams) {
        Preconditions.checkNotNull(dataSource);
        Preconditions.checkNotNull(tableName);
        Preconditions.checkNotNull(whereParams);
        // Checked here as well as in the builder, so this overload can never fall back to the
        // unfiltered delete.
        Preconditions.checkArgument(!whereParams.isEmpty(), "where-params map should not be empty");

        final String request = sqlRequestBuilder(dataSource).delete(tableName, whereParams);
        logRequest(request, whereParams);
        namedParameterJdbcOperations(dataSource).update(request, whereParams);
    }

    private static void logRequest(String request, Map<String, Object> bindings) {
        if (logger.isDebugEnabled()) {
            // A placeholder marker is swapped in first, then replaced with the bracketed value
            // using plain replace. This keeps a value that contains regex replacement characters
            // such as "$" or "\" from being read as a group reference by replaceAll.
            final String fixedPattern = "2d820a9b-cdd1-4cf0-ba4e-cc2f9dc585e4";
            String expandedRequest = request;
            for (Map.Entry<String, Object> entry : bindings.entrySet()) {
                // The \b boundary stops ":id" from matching inside ":idx". The key itself is used
                // as a regex, so keys are expected to hold only word characters.
                expandedRequest = expandedRequest
                        .replaceAll(":"+entry.getKey()+"\\b", fixedPattern)
                        .replace(fixedPattern, "["+entry.getValue()+"]");
            }
            // Expanded values are shown only in brackets and are meant for reading in the debug
            // log, not as runnable SQL.
            logger.debug(expandedRequest);
        }
    }

    /**
     * Literal value which shall be inserted literally in the SQL request
     */
    public static final class Literal {
        /**
         * The value is pasted into the SQL text without binding or escaping, so it must be a valid
         * SQL expression.
         */
        private final String value;

        /**
         * Builds a literal expression which shall be inserted as-is in the SQL request
         */
        public static Literal of(String value) {
            return new Literal(value);
        }

        private Literal(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * A select query column, along with its optional alias.
     */
    public static final class Column {
        /**
         * Written as-is into the select list, so it can be any SQL expression.
         */
        private final Object expression;
        @Nullable
        private final String alias;

        /**
         * Builds a column
         */
        public static Column of(String expression) {
            return new Column(expression, null);
        }

        /**
         * Builds a column with its alias.
         */
        public static Column of(String expression, String alias) {
            return new Column(expression, alias);
        }

        private Column(Object expression, @Nullable String alias) {
            this.expression = expression;
            this.alias = alias;
        }
    }

    /**
     * Utility for generating {@link List} of {@link Column} of a select statement. No other data is used.
     */
    public static final class Columns {
        private Columns() {

        }

        /**
         * Builds a {@link List} of {@link Column} using their SQL expressions (without alias)
         */
        public static Collection<Column> of(String... expressions) {
            // Guava's immutable list rejects null elements, so a null expression here fails while
            // building the list.
            return Arrays.stream(expressions)
                    .map(Column::of)
                    .collect(GuavaCollectors.toImmutableList());
        }
    }

    public interface Predicate {
        static Predicate beforeNow() {
            return new BeforeNow();
        }

        /**
         * Returns the full condition for the given column name. It does not bind a parameter, so
         * the map value is never used as a binding.
         */
        String generate(String key);
    }

    private static final class BeforeNow implements Predicate {
        @Override
        public String generate(String key) {
            // The comparison runs against the database clock, not the JVM clock.
            return key + " < current_timestamp";
        }
    }

    /**
     * Builds requests. Package-private.
     */
    static class SqlRequestBuilder {
        private final DBType dbType;

        SqlRequestBuilder(DataSource dataSource) {
            // Runs DBMeta on each construction, which happens on every helper call through the
            // default factory.
            this.dbType = DBMeta.getMeta(dataSource).getDBType();
        }

        SqlRequestBuilder(DBType dbType) {
            this.dbType = dbType;
        }

        String select(String tableName, Collection<Column> columns, Map<String, Object> whereParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(columns);
            Preconditions.checkNotNull(whereParams);
            // Column-based selects refuse an empty where map, so they never read a whole table.
            Preconditions.checkArgument(!whereParams.isEmpty(), "where-params map should not be empty");

            return "select " + names(columns) + " from " + tableName + " where " + whereClause(whereParams);
        }

        String selectDistinct(String tableName, Collection<Column> columns, Map<String, Object> whereParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(columns);
            Preconditions.checkNotNull(whereParams);

            String sql = "select distinct " + names(columns) + " from " + tableName;
            if (!whereParams.isEmpty()) {
                sql += " where " + whereClause(whereParams);
            }
            return sql;
        }

        String select(String tableName, Map<String, Object> whereParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(whereParams);

            String sql = "select * from " + tableName;
            if (!whereParams.isEmpty()) {
                sql += " where " + whereClause(whereParams);
            }
            return sql;
        }

        String selectCount(String tableName, Map<String, Object> whereParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(whereParams);
            Preconditions.checkArgument(!whereParams.isEmpty(), "where-params map should not be empty");

            return "select count(*) from " + tableName + " where " + whereClause(whereParams);
        }

        String insert(String tableName, Map<String, Object> params) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(params);
            Preconditions.checkArgument(!params.isEmpty(), "params map should not be empty");

            final Pair<String, String> namesAndValues = namesAndValues(params);
            // Snowflake gets "insert ... select" with the values in place of a values list. Every
            // other database gets a standard "values(...)".
            if (dbType == DBType.SNOWFLAKE) {
                return "insert into " + tableName + " (" + namesAndValues.getLeft() + ") select " + namesAndValues.getRight();
            } else {
                return "insert into " + tableName + " (" + namesAndValues.getLeft() + ") values(" + namesAndValues.getRight() + ")";
            }
        }

        String update(String tableName, Map<String, Object> whereParams, Map<String, Object> params) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(whereParams);
            // An update without a where clause is refused, so a whole table is never rewritten
            // through this path.
            Preconditions.checkArgument(!whereParams.isEmpty(), "where-params map should not be empty");
            Preconditions.checkNotNull(params);
            Preconditions.checkArgument(!params.isEmpty(), "params map should not be empty");

            return "update " + tableName + " set " + namesEqualValues(params) + " where " + whereClause(whereParams);
        }

        String upsert(String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> insertParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(onParams);
            // Every dialect needs a match clause, and the PostgreSQL form also needs the conflict
            // target columns.
            Preconditions.checkArgument(!onParams.isEmpty(), "where-updateParams map should not be empty");
            Preconditions.checkNotNull(updateParams);
            // Every dialect emits an update branch, and an empty update set would produce invalid
            // SQL.
            Preconditions.checkArgument(!updateParams.isEmpty(), "updateParams map should not be empty");

            switch (dbType) {
                case ORACLE:
                    return upsertOracle(tableName, onParams, updateParams, insertParams);
                case POSTGRESQL:
                    return upsertPostgres(tableName, onParams, updateParams, insertParams);
                case SQLSERVER:
                    return upsertSqlServer(tableName, onParams, updateParams, insertParams);
                case SNOWFLAKE:
                    return upsertSnowflake(tableName, onParams, updateParams, insertParams);
                default:
                    // Databases outside these four cannot use upsert at all, even though the other
                    // statements work for them.
                    throw new UnsupportedOperationException(dbType+": don't know how to generate upsert for this database type");
            }
        }

        private String upsertSqlServer(String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> insertParams) {
            final Pair<String, String> allInsertNamesAndValues = namesAndValues(insertParams);

            // HOLDLOCK keeps a range lock during the merge, so two concurrent upserts of the same
            // key do not both take the insert branch.
            return "merge " + tableName
                    + " with(HOLDLOCK)"
                    + " using (values(1))as s(f) on (" + whereClause(tableName, onParams) + ")"
                    + " when not matched then insert (" + allInsertNamesAndValues.getLeft() + ") values(" + allInsertNamesAndValues.getRight() + ")"
                    + " when matched then update set " + namesEqualValues(updateParams) + ";";
        }

        private String upsertOracle(String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> insertParams) {
            final Pair<String, String> allInsertNamesAndValues = namesAndValues(insertParams);
            // Oracle merges against dual, a one-row source, so the statement evaluates exactly
            // once.
            return "merge into " + tableName
                    + " using dual on (" + whereClause(onParams) + ")"
                    + " when not matched then insert (" + allInsertNamesAndValues.getLeft() + ") values(" + allInsertNamesAndValues.getRight() + ")"
                    + " when matched then update set " + namesEqualValues(updateParams);
        }

        private String upsertSnowflake(String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> insertParams) {
            final Pair<String, String> allInsertNamesAndValues = namesAndValues(insertParams);
            return "merge into " + tableName
                    + " using (select 1 as dummy) on (" + whereClause(onParams) + ")"
                    + " when not matched then insert (" + allInsertNamesAndValues.getLeft() + ") values(" + allInsertNamesAndValues.getRight() + ")"
                    + " when matched then update set " + namesEqualValues(updateParams);
        }

        private String upsertPostgres(String tableName, Map<String, Object> onParams, Map<String, Object> updateParams, Map<String, Object> insertParams) {
            final Pair<String, String> allInsertNamesAndValues = namesAndValues(insertParams);
            // ON CONFLICT lists the onParams column names as the conflict target. These columns
            // must carry a unique constraint or index in the table. A Predicate, null or Literal
            // match value has no effect here.
            return "INSERT INTO " + tableName + " ("+allInsertNamesAndValues.getLeft()+") VALUES("+allInsertNamesAndValues.getRight()+")"
                    + " ON CONFLICT (" + namesAndValues(onParams).getLeft() + ")"
                    + " DO UPDATE SET " + namesEqualValues(updateParams);
        }

        String delete(String tableName, Map<String, Object> whereParams) {
            Preconditions.checkNotNull(tableName);
            Preconditions.checkNotNull(whereParams);

            // An empty map means an unfiltered delete. Only the public two-argument delete relies
            // on this.
            return whereParams.isEmpty() ?
                    "delete from " + tableName :
                    "delete from " + tableName + " where " + whereClause(whereParams);
        }

        /**
         * NB: must stay private, returns only a fragment of SQL.
         */
        private String whereClause(Map<String, Object> map) {
            final StringBuilder builder = new StringBuilder(128);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final Object value = entry.getValue();
                final String key = entry.getKey();

                // The separator depends on the builder being empty, so the first condition has no
                // leading "and". A Predicate that returns an empty string would break this.
                builder.append(builder.length() == 0 ? "" : " and ");
                if (value instanceof Predicate) {
                    // The Predicate receives the column name with any rename suffix removed, and
                    // no placeholder is emitted for it.
                    builder.append(((Predicate) value).generate(JdbcParamMerger.originalKey(key)));
                } else {
                    builder.append(JdbcParamMerger.originalKey(key));
                    if (value == null) {
                        // A null value becomes "is null", because "= null" never matches in SQL.
                        // Its binding stays unused.
                        builder.append(" is null");
                    } else if (value instanceof Literal) {
                        builder.append(" = ").append(((Literal) value).value());
                    } else {
                        // The placeholder keeps the possibly renamed key, while the column name
                        // uses the original one, so a renamed where key still binds its own value.
                        builder.append(" = :").append(key);
                    }
                }
            }
            return builder.toString();
        }

        private String whereClause(String tAlias, Map<String, Object> map) {
            final StringBuilder builder = new StringBuilder(128);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final Object value = entry.getValue();
                final String key = entry.getKey();

                builder.append(builder.length() == 0 ? "" : " and ");
                // Only SQL Server uses this form. For a Predicate the alias and dot come before
                // the text it generates, so the Predicate must start with the column name, as
                // BeforeNow does.
                builder.append(tAlias).append('.');
                if (value instanceof Predicate) {
                    builder.append(((Predicate) value).generate(JdbcParamMerger.originalKey(key)));
                } else {
                    builder.append(JdbcParamMerger.originalKey(key));
                    if (value == null) {
                        builder.append(" is null");
                    } else if (value instanceof Literal) {
                        builder.append(" = ").append(((Literal) value).value());
                    } else {
                        builder.append(" = :").append(key);
                    }
                }
            }
            return builder.toString();
        }

        private String names(Collection<Column> columns) {
            final StringBuilder builder = new StringBuilder(128);
            for (Column column : columns) {
                builder
                        .append(builder.length() == 0 ? "" : ", ")
                        .append(column.expression);
                // A null alias means no "as" clause. The alias is pasted without quoting.
                if (column.alias != null) {
                    builder
                            .append(" as ").append(column.alias);
                }
            }
            return builder.toString();
        }

        private String namesEqualValues(Map<String, Object> map) {
            final StringBuilder builder = new StringBuilder(128);
            for (String name : map.keySet()) {
                final Object value = map.get(name);
                // A null value binds as NULL here, so it sets the column to null instead of
                // testing "is null".
                builder.append(builder.length() == 0 ? "" : ", ").append(JdbcParamMerger.originalKey(name));
                if (value instanceof Literal) {
                    builder.append(" = ").append(((Literal) value).value());
                } else {
                    builder.append(" = :").append(name);
                }
            }
            return builder.toString();
        }

        @SafeVarargs
        private final Pair<String, String> namesAndValues(Map<String, Object>... maps) {
            final StringBuilder names = new StringBuilder(128);
            final StringBuilder values = new StringBuilder(128);
            for (Map<String, Object> map : maps) {
                for (String name : map.keySet()) {
                    final Object value = map.get(name);
                    // Column names come from the original keys, while placeholders keep the
                    // renamed keys. Two renamed keys with the same original name would list that
                    // column twice.
                    names.append(names.length() == 0 ? "" : ", ").append(JdbcParamMerger.originalKey(name));

                    values.append(values.length() == 0 ? "" : ", ");
                    if (value instanceof Literal) {
                        values.append(((Literal) value).value());
                    } else {
                        values.append(":").append(name);
                    }
                }
            }
            return Pair.create(names.toString(), values.toString());
        }
    }
}
