/*
 * Adds the current parameters of several prepared statements to their batches in step. When a
 * shared row counter reaches the limit, it executes all of those batches, and it returns the
 * counter for the caller to pass into the next call.
 */
package de.vw.exam.server.data.core.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** Adds rows to JDBC batches and executes the batches when they are full. */
public final class Batcher {

	private Batcher() {
		// utility
	}

	/**
	 * Adds the current parameters of each statement to its batch. When the batches then hold
	 * {@code maxBatch} rows, they are executed.
	 *
	 * @param batchCount the number of rows in the batches before this call
	 * @param maxBatch the number of rows at which the batches are executed
	 * @return the number of rows in the batches after this call (0 after executing them)
	 * @throws SQLException from the database
	 */
	public static int addBatchAndExecute(final int batchCount, final int maxBatch, final PreparedStatement... pStmts)
			throws SQLException {
		for (PreparedStatement pStmt : pStmts) {
			pStmt.addBatch();
		}
		// One call counts as one row no matter how many statements are given, so every statement
		// must have had its parameters set for this row.
		int count = batchCount + 1;
		// With maxBatch 100, the call that moves the count from 99 to 100 executes the batches; a
		// maxBatch of 1 or less executes on every call. Rows left below the limit are not executed
		// by this method.
		if (count >= maxBatch) {
			for (PreparedStatement pStmt : pStmts) {
				pStmt.executeBatch();
			}
			count = 0;
		}
		return count;
	}
}
