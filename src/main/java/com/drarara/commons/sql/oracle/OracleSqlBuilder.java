/*
 * Renders an Oracle MERGE statement as text from an upsert descriptor. The source select is
 * indented inside a USING clause under its alias. The key columns form the ON condition. All
 * target columns feed the insert branch, and only the update columns feed the update branch. Each
 * right-hand side goes through buildTargetExpression, which emits either a raw SQL expression or a
 * column name prefixed by the source alias.
 */
package com.drarara.commons.sql.oracle;

import com.google.common.collect.ImmutableList;
import com.drarara.commons.sql.builder.SqlBuilder;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor.TargetColumn;
import com.drarara.commons.sql.builder.UpsertFromSelectDescriptor.TargetExpression;
import com.drarara.commons.util.lang.StringUtils;

import java.util.stream.Collectors;

public class OracleSqlBuilder implements SqlBuilder {

  @Override
  public String build(UpsertFromSelectDescriptor upsertDescriptor) {
    final String targetTableAlias = upsertDescriptor.targetTableAlias();
    final String sourceSelect = upsertDescriptor.sourceSelect();
    final String sourceSelectAlias = upsertDescriptor.sourceSelectAlias();
    final ImmutableList<TargetColumn> columnsToUpdate = upsertDescriptor.columnsToUpdate();
    
    // Take target alias t, source alias s and one key column id whose expression is SOURCE_COLUMN
    // "id": the ON clause becomes "on (t.id = s.id)", and further keys are joined with " and ".
    // The insert column list and the values list both come from targetColumns() in iteration
    // order, so the Nth name pairs with the Nth value. If columnsToUpdate is empty, "update set"
    // is followed by no assignments.
    final String merge = "merge into " + upsertDescriptor.targetTable() + " " + targetTableAlias + "\n"
      + "using (\n"
      + StringUtils.indent(sourceSelect, "  ") + "\n"
      + ") "+sourceSelectAlias+"\n"
      + "on ("
      + upsertDescriptor.updateKeyColumns().stream().map(keyCol->
          targetTableAlias + "." + keyCol.name() + " = " +
          this.buildTargetExpression(sourceSelectAlias,keyCol.expression())
      ).collect(Collectors.joining(" and "))
      + ")\n"
      + "when not matched then\n"
      + "insert (\n"
      + upsertDescriptor.targetColumns().stream()
        .map(col -> "  " + col.name())
        .collect(Collectors.joining(",\n"))
      + "\n) values (\n"
      + upsertDescriptor.targetColumns().stream()
        .map(col -> "  " + this.buildTargetExpression(sourceSelectAlias,col.expression()))
        .collect(Collectors.joining(",\n"))
      + "\n)\n"

      + "when matched then\n"
      + "  update set\n"
      + columnsToUpdate.stream()
        .map(col -> "    " + col.name() + " = " + this.buildTargetExpression(sourceSelectAlias,col.expression()))
        .collect(Collectors.joining(",\n"))
      + "\n";
    
    return merge;
  }
  
  /**
   * An EXPRESSION value is copied verbatim, so it can hold any SQL such as a function call. A
   * SOURCE_COLUMN value becomes alias.column, for example s.name. Any other type throws an
   * unchecked exception with no message.
   */
  private String buildTargetExpression(String sourceSelectAlias, TargetExpression expression) {
    switch (expression.type()) {
    case EXPRESSION: return expression.value();
    case SOURCE_COLUMN: return sourceSelectAlias+"."+expression.value();
    default: throw new RuntimeException();
    }
  }

}
