/*
 * Describes an upsert that merges the rows of a source SELECT into a target table. It holds the
 * table and the select with their aliases (T and S by default), plus target columns, each fed by a
 * source column or a raw SQL expression and marked as key, updatable, or neither. Before
 * construction the builders apply defaults and enforce rules. A column defaults to the source
 * column with the same name, and to being updated unless it is a key. A key column cannot also be
 * updated. At least one key is required, and column names must be unique. updateKeyColumns and
 * columnsToUpdate derive subsets that are cached after first use.
 */
package com.drarara.commons.sql.builder;

import com.google.auto.value.AutoValue;
import com.google.auto.value.extension.memoized.Memoized;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.drarara.commons.util.collections.GuavaCollectors;

import java.util.Optional;

@AutoValue
public abstract class UpsertFromSelectDescriptor {

	public static final String DEFAULT_SOURCE_ALIAS = "S";
	public static final String DEFAULT_TARGET_ALIAS = "T";

	@AutoValue
	public static abstract class TargetExpression {

		public static enum TargetExpressionType {
			EXPRESSION, SOURCE_COLUMN
		}

		public abstract TargetExpressionType type();

		public abstract String value();

		private static TargetExpression create(TargetExpressionType type, String value) {
			return new AutoValue_UpsertFromSelectDescriptor_TargetExpression(type, value);
		}

		public static TargetExpression expression(String sqlExpression) {
			return create(TargetExpressionType.EXPRESSION, sqlExpression);
		}

		public static TargetExpression sourceColumn(String sourceColumnName) {
			return create(TargetExpressionType.SOURCE_COLUMN, sourceColumnName);
		}

	}

	@AutoValue
	public static abstract class TargetColumn {

		public abstract String name();

		public abstract TargetExpression expression();

		public abstract boolean keyColumn();

		public abstract boolean shouldUpdate();

		public static Builder builder() {
			// Presets keyColumn to false so the flag counts as set; a column is a non-key column
			// unless keyColumn(true) is called.
			return new AutoValue_UpsertFromSelectDescriptor_TargetColumn.Builder().keyColumn(false);
		}

		@AutoValue.Builder
		public static abstract class Builder {

			public abstract Builder name(String name);

			public abstract Builder expression(TargetExpression expression);
			
			public Builder sourceColumn(String sourceColumnName) {
				return expression(TargetExpression.sourceColumn(sourceColumnName));
			}
			
			/**
			 * The String overload treats its argument as raw SQL; a column name needs sourceColumn
			 * instead.
			 */
			public Builder expression(String expression) {
				return expression(TargetExpression.expression(expression));
			}

			public abstract Builder keyColumn(boolean keyColumn);

			public abstract Builder shouldUpdate(boolean shouldUpdate);

			public abstract String name();

			abstract Optional<TargetExpression> expression();

			abstract boolean keyColumn();

			abstract Optional<Boolean> shouldUpdate();

			abstract TargetColumn autoBuild();

			public TargetColumn build() {
				// Example: name("ID").keyColumn(true).build() gets sourceColumn("ID") and
				// shouldUpdate false, while name("AMOUNT").build() gets sourceColumn("AMOUNT") and
				// shouldUpdate true.
				if (!expression().isPresent()) {
					expression(TargetExpression.sourceColumn(name()));
				}

				if (!shouldUpdate().isPresent()) {
					shouldUpdate(!keyColumn());
				}

				// The default never breaks this rule; only an explicit shouldUpdate(true) combined
				// with keyColumn(true) fails here.
				Preconditions.checkState(!keyColumn() || !shouldUpdate().get(), "Can't mark keyColumn as shouldUpdate");

				return autoBuild();
			}
		}

	}

	public abstract String targetTable();

	public abstract String targetTableAlias();

	public abstract String sourceSelect();

	public abstract String sourceSelectAlias();

	public abstract ImmutableList<TargetColumn> targetColumns();

	@Memoized
	public ImmutableList<TargetColumn> updateKeyColumns() {
		// The result keeps the order of targetColumns.
		return targetColumns().stream().filter(c -> c.keyColumn()).collect(GuavaCollectors.toImmutableList());
	}

	@Memoized
	public ImmutableList<TargetColumn> columnsToUpdate() {
		return targetColumns().stream().filter(c -> c.shouldUpdate()).collect(GuavaCollectors.toImmutableList());
	}

	/**
	 * The aliases are preset to T and S; targetTable, sourceSelect and targetColumns still have to
	 * be set.
	 */
	public static Builder builder() {
		return new $AutoValue_UpsertFromSelectDescriptor.Builder().targetTableAlias(DEFAULT_TARGET_ALIAS)
				.sourceSelectAlias(DEFAULT_SOURCE_ALIAS);
	}

	@AutoValue.Builder
	public static abstract class Builder {

		public abstract Builder targetTable(String targetTable);

		public abstract Builder targetTableAlias(String targetTableAlias);

		public abstract Builder sourceSelect(String sourceSelect);

		public abstract Builder sourceSelectAlias(String sourceSelectAlias);

		public abstract Builder targetColumns(Iterable<TargetColumn> targetColumns);

		public abstract Builder targetColumns(TargetColumn... targetColumns);

		abstract ImmutableList<TargetColumn> targetColumns();

		abstract UpsertFromSelectDescriptor autoBuild();

		/**
		 * Runs the same filter as the descriptor's updateKeyColumns, but on the builder, so the
		 * key rule can be checked before any descriptor exists.
		 */
		private ImmutableList<TargetColumn> updateKeyColumns() {
			return targetColumns().stream().filter(c -> c.keyColumn()).collect(GuavaCollectors.toImmutableList());
		}

		public UpsertFromSelectDescriptor build() {
			// If no columns were set, targetColumns() throws IllegalStateException before this
			// check runs.
			Preconditions.checkState(!updateKeyColumns().isEmpty(), "At least one column must be marked as keyColumn");

			try {
				// The map is discarded; only the duplicate check matters. Two columns with the
				// same name, for example two named ID, make uniqueIndex throw
				// IllegalArgumentException, which is rethrown as IllegalStateException like the
				// other build failures.
				Maps.uniqueIndex(targetColumns(), TargetColumn::name);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage());
			}

			return autoBuild();
		}
	}

}
