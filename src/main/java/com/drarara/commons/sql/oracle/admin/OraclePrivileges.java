package com.drarara.commons.sql.oracle.admin;

import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.util.collections.MapUtil;

import java.sql.Connection;
import java.sql.Types;
import java.text.MessageFormat;

import javax.sql.DataSource;

public class OraclePrivileges {
    
    /**
     * Roles granted to the current user, directly or through nested roles.
     */
    private static final String SELECT_ALL_GRANTED_ROLES = "    select GRANTED_ROLE\n"
            + "    from USER_ROLE_PRIVS\n"
            + "    union\n"
            + "    select GRANTED_ROLE\n"
            + "    from ROLE_ROLE_PRIVS\n"
            + "    start with ROLE in (select GRANTED_ROLE from USER_ROLE_PRIVS)\n"
            + "    connect by prior GRANTED_ROLE=ROLE\n";
    private final DataSource oracleAdminDataSource;


    static final String PRIV_WRITE = "WRITE";
	static final String PRIV_READ = "READ";
	static final String PRIV_EXECUTE = "EXECUTE";
	static final String PACKAGE_UTL_FILE = "UTL_FILE";
	static final String SCHEMA_SYS = "SYS";

	OraclePrivileges(DataSource oracleAdminDataSource) {
		this.oracleAdminDataSource=oracleAdminDataSource;

	}
	
	/**
	 * Tests whether the current user has an object privilege
	 * @return true if the current user has the requested privileges 
	 */
	public boolean hasObjectPrivilege(final String objectSchema, final String objectName, final String privilegeRequested, final boolean requireGrantOption) {
		// A SYSDBA session is treated as holding every object privilege, so no grant lookup is
		// made.
		if(isSysDba()) {
			return true;
		} else {
			return SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Boolean>() {
				@Override
				public Boolean doInTransaction(final Connection connection) {

					// here check for direct grants
					String directlyGrantedSql =
						"SELECT 1 "+
						"FROM all_tab_privs "+
						"WHERE " +
						"table_schema = :OBJECT_SCHEMA and table_name = :OBJECT_NAME and privilege = :PRIVILEGE";

					// ALL_TAB_PRIVS only lists direct or PUBLIC grants here; object privileges
					// obtained via roles are not searched.
					if (requireGrantOption) {
					    directlyGrantedSql = directlyGrantedSql+ " and grantable = 'YES'";
					}
					
					
					// res is non-null as soon as one matching grant row exists.
					Object res = SQLUtils.querySingleValue(connection, directlyGrantedSql, Types.NUMERIC,
							MapUtil.toMap(
								"OBJECT_SCHEMA", objectSchema,
								"OBJECT_NAME",objectName,
								"PRIVILEGE",privilegeRequested));
					if(res!=null){
						return true;
					}

					return false;
				}
			});
		}
    }


	public boolean isSysDba() {
	  return SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Boolean>() {
		  @Override
		  public Boolean doInTransaction(Connection connection) {
			  // USERENV('ISDBA') returns the string TRUE only for a session connected AS SYSDBA.
			  return SQLUtils.querySingleValue(connection, "SELECT userenv('ISDBA') FROM dual").equals("TRUE");
		  }
	  });
  }

  /**
   * Asserts the current user has a System privilege
   * @param systemPrivilege privilege name (ex: "CREATE VIEW")
   * @param requireAdminOption if true, require the user to have admin option on this privilege
   */
  public void assertSystemPrivilege(String systemPrivilege, boolean requireAdminOption) {
    if (!hasSystemPrivilege(systemPrivilege, requireAdminOption)) {
      if (requireAdminOption) {
        throw new RuntimeException(MessageFormat.format(
            "Current user {0} lacks system privilege {1} with admin option. Please use GRANT {1} TO {0} WITH ADMIN OPTION",
            getCurrentUser(), systemPrivilege));
      } else {
        throw new RuntimeException(MessageFormat.format(
            "Current user {0} lacks privilege {1}. Please use GRANT {1} TO {0}", getCurrentUser(), systemPrivilege));
      }
    }
  }
	
	
  /**
   * Asserts that the current user has privilege on an object
   * @param objectSchema Target object schema
   * @param objectName Target object name
   * @param privilegeRequested Privilege required
   */
	public void assertObjectPrivilege(String objectSchema, String objectName, String privilegeRequested) {
	    assertObjectPrivilege(objectSchema, objectName, privilegeRequested, false);
    }
	
	/**
     * Asserts that the current user has privilege on an object
     * @param objectSchema Target object schema
     * @param objectName Target object name
     * @param privilegeRequested Privilege required
     * @param requireGrantOption If true, the user needs grant option on this privilege 
     */
    public void assertObjectPrivilege(String objectSchema, String objectName, String privilegeRequested, boolean requireGrantOption) {
        if (!hasObjectPrivilege(objectSchema, objectName, privilegeRequested, requireGrantOption)) {
            // With the grant option required, the message tells the user to add WITH GRANT OPTION;
            // the other exception below is only reached when it is not required.
            if (requireGrantOption) {
                throw new RuntimeException(
                        MessageFormat.format(
                                "Current user {0} lacks privilege {1} with grant option on object {2}.{3}. Please use GRANT {1} ON [DIRECTORY] {2}.{3} TO {0} WITH GRANT OPTION",
                                getCurrentUser(), privilegeRequested, objectSchema, objectName));
            }  
            throw new RuntimeException(MessageFormat.format(
                    "Current user {0} lacks privilege {1} on object {2}.{3}. Please use GRANT {1} ON [DIRECTORY] {2}.{3} TO {0}",
                    getCurrentUser(), privilegeRequested, objectSchema, objectName));
        }
    }
	
	/**
	 * Asserts that the user has been granted a given role
	 */
    public void assertHasRole(final String requiredRole) {
        if (!hasGrantedRole(requiredRole)) {
            throw new RuntimeException(MessageFormat.format("Current user {0} lacks role {1}", getCurrentUser(), requiredRole));
        }
    }
	
	
	/**
	 * Tests whether the current user has a role granted, directly or indirectly
	 * @return true if this role has been granted
	 */
	private boolean hasGrantedRole(final String role) {
        return SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(final Connection connection) {

                String sql = 
                    "select 1 \n"
                    + "from (\n"
                    + SELECT_ALL_GRANTED_ROLES
                    + ")\n"
                    + "where GRANTED_ROLE = :ROLE";

                Object res = SQLUtils.querySingleValue(connection, sql, Types.NUMERIC,
                        MapUtil.toMap(
                            "ROLE", role));
                if (res != null) {
                    return true;
                }
                return false;
            }
        });
    }
	

    /**
     * @return The current user name
     */
    public String getCurrentUser() {
        return DBMeta.getDialect(oracleAdminDataSource).getCurrentUser(oracleAdminDataSource);
    }
	

	
	/**
	 * Tests whether the current user has a system privilege
	 * @return true if the current user has the system privilege
	 */
	public boolean hasSystemPrivilege(final String systemPrivilege, final boolean requireAdminOption) {
		// A SYSDBA session is treated as holding every system privilege.
		if(isSysDba()){
			return true;
		} else {
			return SQLUtils.execute(oracleAdminDataSource, new ITransactionCallback<Boolean>() {
				@Override
				public Boolean doInTransaction(final Connection connection) {

                    String whereClause = "PRIVILEGE = :PRIVILEGE";
                    if(requireAdminOption) {
                        whereClause = whereClause + " and ADMIN_OPTION = 'YES'";
                    }
					// Checks direct system grants and those inherited through any directly or
					// indirectly granted role; the admin-option filter applies to both branches.
					String sql = 
						 "select 1 FROM USER_SYS_PRIVS where " + whereClause+"\n"
						+"union \n"
						+"select 1 FROM ROLE_SYS_PRIVS where " +whereClause+"\n"
                        + "and ROLE in (\n"
                        + SELECT_ALL_GRANTED_ROLES
                        +")\n";
						
					Object res = SQLUtils.querySingleValue(connection,sql, Types.NUMERIC,
							MapUtil.toMap(
									"PRIVILEGE",systemPrivilege
							));
					if(res!=null){
						return true;
					}

					return false;
				}
			});

        }
    }


}
