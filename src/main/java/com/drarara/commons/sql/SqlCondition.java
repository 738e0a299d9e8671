package com.drarara.commons.sql;

import com.drarara.commons.util.collections.ListUtil;
import com.drarara.commons.util.lang.ObjectUtils;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.predicate.Predicate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

/**
 * Represents a "SQL" query condition (warning: the nature of the query can be SQL but also others like SPARQL). This
 * condition is made of two portions:
 * <ul>
 * <li>a textual <em>condition</em>,</li>
 * <li>a map of <em>binding</em> values to be replaced in the condition.
 * </ul>
 */
public class SqlCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> bindings;
	private final String condition;

	/**
	 * Builds a sql condition.
	 *
	 * @param condition
	 *            the sql expression. The query conditions are not prefixed by "WHERE" string (allowing the conditions
	 *            to be used in different queries).
	 * @param bindings
	 *            the values of the bindings. The map keys shall match the variables in the query.
	 */
	public SqlCondition(String condition, Map<String, Object> bindings) {
		// Blank or whitespace-only text is rejected so combining conditions never produces empty
		// parentheses.
		if (condition == null || !StringUtils.hasText(condition)) {
			throw new IllegalArgumentException("condition is mandatory and should be a valid condition");
		}
		this.condition = condition;
		if (bindings == null) {
			this.bindings = Collections.emptyMap();
		} else {
			// Bindings are copied and wrapped, so later changes to the caller's map do not alter
			// this condition.
			this.bindings = Collections.unmodifiableMap(new HashMap<>(bindings));
		}

	}

	/**
	 * Builds a query condition without bindings.
	 *
	 * @param condition
	 *            the sql expression. The query conditions are not prefixed by "WHERE" string (allowing the conditions to
	 *            be used in different queries).
	 */
	public SqlCondition(String condition) {
		this(condition, null);
	}

	public String getCondition() {
		return this.condition;
	}

	public Map<String, Object> getBindings() {
		return bindings;
	}


	@Nullable
	public static SqlCondition and(List<SqlCondition> conditions) {
		return build(conditions, " and ");
	}

	public static SqlCondition not(SqlCondition condition) {
		// Parentheses keep the negation applying to the whole expression, whatever operators it
		// contains.
		return new SqlCondition("not (" + condition.getCondition() + ")", condition.getBindings());
	}

	@Nullable
	public static SqlCondition and(@Nullable SqlCondition... conditions) {
		// Null entries are skipped by build; a call with only nulls returns null rather than a
		// condition.
		return and(Arrays.asList(conditions));
	}

	@Nullable
	public static SqlCondition or(@Nullable SqlCondition... conditions) {
		return or(Arrays.asList(conditions));
	}

	@Nullable
	public static SqlCondition or(List<SqlCondition> conditions) {
		return build(conditions, " or ");
	}

	@Nullable
	public static SqlCondition fromNullable(@Nullable String condition) {
		if (condition == null) {
			return null;
		}
		return new SqlCondition(condition);
	}

	@Nullable
	private static SqlCondition build(List<SqlCondition> conditions, String pSeparator) {
		// Null conditions are dropped so optional filters can be passed directly.
		List<SqlCondition> notNullConds = ListUtil.filter(conditions, new Predicate<SqlCondition>() {

			@Override
			public boolean apply(SqlCondition pObject) {
				if (pObject != null) {
					return true;
				}
				return false;
			}
		});
		if (notNullConds.isEmpty()) {
			return null;
		} else if (notNullConds.size() == 1) {
			// A single condition is returned as is, without added parentheses.
			return notNullConds.get(0);
		} else {
			StringBuilder fullCond = new StringBuilder();
			for (SqlCondition queryCondition : notNullConds) {
				if (fullCond.length() > 0) {
					fullCond.append(pSeparator);
				}
				// Each part is parenthesised so mixing and with or keeps its grouping, for example
				// (a or b) and (c).
				fullCond.append("(").append(queryCondition.getCondition()).append(")");
			}
			return new SqlCondition(fullCond.toString(), mergeBindings(notNullConds));
		}
	}

	private static Map<String, Object> mergeBindings(Collection<SqlCondition> sqlConditions) {
		Map<String, Object> mergedBindings = new HashMap<>();
		for (SqlCondition sqlCondition : sqlConditions) {
			for (Entry<String, Object> binding : sqlCondition.getBindings().entrySet()) {
				// A binding name shared by several conditions is allowed only when all of them
				// give it the same value; otherwise merging fails.
				if (mergedBindings.containsKey(binding.getKey())) {
					if (!ObjectUtils.nullSafeEquals(binding.getValue(), mergedBindings.get(binding.getKey()))) {
						throw new IllegalArgumentException("Merging query conditions with different values for binding "
								+ binding.getKey());
					}
				} else {
					mergedBindings.put(binding.getKey(), binding.getValue());
				}
			}
		}
		return mergedBindings;
	}

	@Override
	public String toString() {
		return getCondition() + " " + bindings.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are never null after construction, so the null branches here and in equals never
		// match.
		result = prime * result + ((bindings == null) ? 0 : bindings.hashCode());
		result = prime * result + ((condition == null) ? 0 : condition.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SqlCondition other = (SqlCondition) obj;
		if (bindings == null) {
			if (other.bindings != null) {
				return false;
			}
		} else if (!bindings.equals(other.bindings)) {
			return false;
		}
		if (condition == null) {
			if (other.condition != null) {
				return false;
			}
		} else if (!condition.equals(other.condition)) {
			return false;
		}
		return true;
	}

}
