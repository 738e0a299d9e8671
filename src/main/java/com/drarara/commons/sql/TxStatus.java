/*
 * Mutable rollback flag, false by default; only this package can construct it.
 */
package com.drarara.commons.sql;

public class TxStatus {
	 private boolean mRollback;
	 
		TxStatus() {
		}
	 
		public void setRollback(boolean pForceRollback) {
			mRollback = pForceRollback;
		}

		public boolean isRollback() {
			return mRollback;
		}
}
