package com.drarara.commons.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records each named parameter's positions in the SQL text and the PreparedStatement; a name that
 * appears twice keeps two entries.
 */
public class SQLParams {

  private class SQLParamPositions {
    List<Integer> mPosInText;
    List<Integer> mPosInStmt;

    public SQLParamPositions() {
      mPosInText = new ArrayList<Integer>();
      mPosInStmt = new ArrayList<Integer>();
    }
  }

  private final Map<String, SQLParamPositions> mParams;

  public SQLParams() {
    mParams = new HashMap<String, SQLParamPositions>();
  }

  /**
   * Add a param to the list for later binding
   * 
   * @param pName
   *            The param value name.
   * @param pPosInText
   *            The position in the request text.<br>
   * @param pPosInStmt
   *            The position in the request PreparedStatement.
   */
  void addParam(final String pName, final int pPosInText, final int pPosInStmt) {
    SQLParamPositions pm = mParams.get(pName);
    if (pm == null) {
      pm = new SQLParamPositions();
    }
    // Both lists grow together, so index k in one matches index k in the other.
    pm.mPosInText.add(pPosInText);
    pm.mPosInStmt.add(pPosInStmt);

    mParams.put(pName, pm);
  }

  /**
   * Throws NullPointerException for an unknown name; call exists first.
   */
  public List<Integer> getParamPosInText(String pName) {
    return mParams.get(pName).mPosInText;
  }

  public List<Integer> getParamPosInStmt(String pName) {
    return mParams.get(pName).mPosInStmt;
  }

  public Set<String> getParamNames() {
    return mParams.keySet();
  }

  public boolean exists(String name) {
    return mParams.containsKey(name);
  }

}
