/*
 * Interface for storage objects that hand out a JDBC Connection.
 */
package com.syrorex.storage;

import java.sql.Connection;

public interface SQLiteStore
{
	public Connection getConnection();
}
