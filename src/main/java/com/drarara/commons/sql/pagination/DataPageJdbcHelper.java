/*
 * Runs a caller's SELECT one page at a time and returns a DataPage with flags for earlier and
 * later rows. Every queryForDataPage overload adapts its inputs to a SqlParameterSource and a
 * RowMapper and ends in the one taking both. That method lets the data source's dialect wrap the
 * statement with offset and limit bindings, merges those bindings with the caller's parameters,
 * and runs the statement through a NamedParameterJdbcTemplate built once in the constructor. The
 * database type is read once at construction, while the dialect is looked up again for every
 * query.
 */
package com.drarara.commons.sql.pagination;

import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.DBType;
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport;
import com.drarara.commons.util.pagination.DataPage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class DataPageJdbcHelper {

    private static final String PAGE_END_BINDING = "V_PAGE_END";
    private static final String PAGE_START_BINDING = "V_PAGE_START";

    /**
     * Names the dialect is told to use for offset and limit; they are bound through the merged
     * source below, so a caller parameter with the same name is hidden.
     */
    private static final String PAGE_LIMIT_BINDING = "V_LIMIT";
    private static final String PAGE_OFFSET_BINDING = "V_OFFSET";

    private final DataSource dataSource;
    private final DBType dbType;

    private final NamedParameterJdbcTemplate namedJdbcTemplate;

    /**
     * Presents the pagination bindings and the caller's parameters as one source. Every lookup
     * asks the bindings first and falls back to the caller's source, so hasValue is true if either
     * has the name, and the bindings win on a clash.
     */
    private final class MergingParameterSource implements SqlParameterSource {
        private final SqlParameterSource bindingsParamSource;
        private final SqlParameterSource paramSource;

        public MergingParameterSource(final MapSqlParameterSource bindingsParamSource,
            final SqlParameterSource paramSource) {
            this.bindingsParamSource = bindingsParamSource;
            this.paramSource = paramSource;
        }

        @Override
        public boolean hasValue(final String paramName) {
            if (this.bindingsParamSource.hasValue(paramName)
                || this.paramSource.hasValue(paramName)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Object getValue(final String paramName) throws IllegalArgumentException {
            if (this.bindingsParamSource.hasValue(paramName)) {
                return this.bindingsParamSource.getValue(paramName);
            } else {
                return this.paramSource.getValue(paramName);
            }
        }

        @Override
        public String getTypeName(final String paramName) {
            if (this.bindingsParamSource.hasValue(paramName)) {
                return this.bindingsParamSource.getTypeName(paramName);
            } else {
                return this.paramSource.getTypeName(paramName);
            }
        }

        @Override
        public int getSqlType(final String paramName) {
            if (this.bindingsParamSource.hasValue(paramName)) {
                return this.bindingsParamSource.getSqlType(paramName);
            } else {
                return this.paramSource.getSqlType(paramName);
            }
        }

    }

    /**
     * Resolves the database type from DBMeta and builds the template once; both are reused for
     * every query.
     */
    public DataPageJdbcHelper(final DataSource pDataSource) {
        this.dataSource = pDataSource;
        this.dbType = DBMeta.getMeta(pDataSource).getDBType();

        namedJdbcTemplate = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource);
    }

    public DBType getDbType() {
        return this.dbType;
    }

    public <T> DataPage<T> queryForDataPage(final String pBaseSelect,
        final Map<String, Object> pBaseParams, final Class<T> pElementType, final long pOffset,
        final int pLimit) {
        return queryForDataPage(pBaseSelect, new MapSqlParameterSource(pBaseParams),
            new SingleColumnRowMapper<T>(pElementType), pOffset, pLimit);
    }

    public <T> DataPage<T> queryForDataPage(final String pBaseSelect, final Class<T> pElementType,
        final long pOffset, final int pLimit) {
        return queryForDataPage(pBaseSelect, EmptySqlParameterSource.INSTANCE,
            new SingleColumnRowMapper<T>(pElementType), pOffset, pLimit);
    }

    public DataPage<Map<String, Object>> queryForDataPage(final String pBaseSelect,
        final Map<String, Object> pBaseParams, final Iterable<String> pQueryColumns,
        final long pOffset, final int pLimit) {
        return queryForDataPage(pBaseSelect, new MapSqlParameterSource(pBaseParams), pQueryColumns,
            pOffset, pLimit);
    }

    /**
     * Maps each row to a column-name-to-value map through ColumnMapRowMapper.
     */
    public DataPage<Map<String, Object>> queryForDataPage(final String pBaseSelect,
        final SqlParameterSource pBaseParamSource, final Iterable<String> pQueryColumns,
        final long pOffset, final int pLimit) {
        return queryForDataPage(pBaseSelect, pBaseParamSource,
            new ColumnMapRowMapper(), pOffset, pLimit);
    }

    public <T> DataPage<T> queryForDataPage(final String pBaseSelect,
        final Map<String, Object> pBaseParams, final RowMapper<T> pRowMapper, final long pOffset,
        final int pLimit) {
        return queryForDataPage(pBaseSelect, new MapSqlParameterSource(pBaseParams), pRowMapper,
            pOffset, pLimit);
    }

    public <T> DataPage<T> queryForDataPage(final String pBaseSelect,
        final RowMapper<T> pRowMapper, final long pOffset, final int pLimit) {
        return queryForDataPage(pBaseSelect, EmptySqlParameterSource.INSTANCE, pRowMapper,
            pOffset, pLimit);
    }

    /**
     * The offset is passed through as given; hasPrevious only checks that it is above zero, not
     * that rows exist before it.
     */
    public <T> DataPage<T> queryForDataPage(final String pBaseSelect,
        final SqlParameterSource pBaseParamSource, final RowMapper<T> pRowMapper, final long pOffset,
        final int pLimit) {

        final String paginatedSelect = wrapForPagination(pBaseSelect);

        // Fetches one row beyond the page to learn whether more rows exist: with pLimit 10 the
        // bound limit is 11, and 11 returned rows set hasNext. Integer.MAX_VALUE is kept as is
        // because adding one would overflow to a negative limit.
        final int limitForQuery = (pLimit == Integer.MAX_VALUE) ? Integer.MAX_VALUE : pLimit + 1;
        final Map<String, Object> paginationBindings = new LinkedHashMap<>();
        paginationBindings.put(PAGE_OFFSET_BINDING, pOffset);
        paginationBindings.put(PAGE_LIMIT_BINDING, limitForQuery);

        final MapSqlParameterSource bindingsParamSource =
            new MapSqlParameterSource(paginationBindings);

        final SqlParameterSource mergedParamSource =
            new MergingParameterSource(bindingsParamSource, pBaseParamSource);

        final List<T> queriedRecords =
            namedJdbcTemplate.query(paginatedSelect, mergedParamSource, pRowMapper);

        // True only when the extra row arrived; with pLimit at Integer.MAX_VALUE no list can
        // exceed it, so it stays false.
        final boolean hasNext = queriedRecords.size() > pLimit;
        final boolean hasPrevious = pOffset > 0;

        // Trims the extra row; subList is a view over the queried list, and a shorter result, say
        // 4 rows for pLimit 10, is kept whole.
        final List<T> recordsForResult =
            queriedRecords.subList(0, Math.min(pLimit, queriedRecords.size()));

        // The page records the requested offset and limit, not the number of rows returned.
        return DataPage.create(recordsForResult, pOffset, pLimit, hasPrevious, hasNext);
    }

    /**
     * Delegates to the dialect for the data source, handing it the two binding names that
     * queryForDataPage binds; the shape of the wrapped SQL is up to that dialect.
     */
    private String wrapForPagination(final String pBaseSelect) {
        return DBMeta.getDialect(dataSource).appendPagination(pBaseSelect,
            PAGE_OFFSET_BINDING,
            PAGE_LIMIT_BINDING);
    }
}
