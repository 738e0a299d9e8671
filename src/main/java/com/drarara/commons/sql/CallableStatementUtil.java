/*
 * Runs a stored-procedure call on a connection the caller supplies. It prepares the statement,
 * binds or registers each CallParam by its array index, executes, and then writes each output
 * value back into its CallParam. SQL errors become SQLCoreException, and the statement is closed
 * on every path; a failed close is only logged. The connection is neither committed nor closed
 * here.
 */
package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class CallableStatementUtil {

  public static void executeCallableStatement(Connection connection, String stmt,
      CallParam... params) {
    CallableStatement cstmt = null;
    try {
      try {
        cstmt = connection.prepareCall(stmt);
      } catch (SQLException e) {
        throw SQLCoreException.executionError(e, stmt);
      }

      // Parameter i maps to JDBC index i + 1, so params must follow the order of the placeholders
      // in stmt.
      for (int i = 0; i < params.length; i++) {
        CallParam callParam = params[i];
        if (callParam.getParamType().equals(CallParam.ParamType.IN) ||
            callParam.getParamType().equals(CallParam.ParamType.IN_OUT)) {
          try {
            if (callParam.getSQLType() != null) {
              cstmt.setObject(i + 1, callParam.getValue(), callParam.getSQLType());
            } else {
              cstmt.setObject(i + 1, callParam.getValue());
            }
          } catch (SQLException e) {
            throw SQLCoreException.bindParameterError(e, stmt, i + 1, String.valueOf(i + 1), -1,
                callParam.getValue());
          }
        }

        // An IN_OUT parameter passes both checks, so it is bound and also registered.
        if (callParam.getParamType().equals(CallParam.ParamType.OUT) ||
            callParam.getParamType().equals(CallParam.ParamType.IN_OUT)) {
          try {
            // Output parameters come from outParam or inOutParam, and both always set the SQL type
            // code.
            if (callParam.getTypeName() != null) {
              cstmt.registerOutParameter(i + 1, callParam.getSQLType(), callParam.getTypeName());
            } else {
              cstmt.registerOutParameter(i + 1, callParam.getSQLType());
            }
          } catch (SQLException e) {
            throw SQLCoreException.registerOutParameterError(e, stmt, i + 1, callParam.getSQLType(),
                callParam.getTypeName());
          }
        }
      }

      try {
        cstmt.execute();
        // Outputs are read only after execute succeeds, and each one overwrites the OUT or IN_OUT
        // value in place.
        for (int i = 0; i < params.length; i++) {
          CallParam callParam = params[i];
          if (callParam.getParamType().equals(CallParam.ParamType.OUT) ||
              callParam.getParamType().equals(CallParam.ParamType.IN_OUT)) {
            callParam.setValue(cstmt.getObject(i + 1));
          }
        }
      } catch (SQLException e) {
        throw SQLCoreException.executionError(e, stmt);
      }

    } finally {
      if (cstmt != null) {
        try {
          cstmt.close();
        } catch (SQLException e) {
          LoggerFactory.getLogger(CallableStatementUtil.class).warn("Close stmt failed", e);
        }
      }
    }
  }

}
