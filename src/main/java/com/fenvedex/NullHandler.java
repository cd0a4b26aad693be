/*
 * Type handler for null: it reports a fixed JDBC code and throws an internal exception from
 * writeFieldData.
 */
package com.fenvedex;

public final class NullHandler extends ExpressionType {
	
	public NullHandler( ClassRegistry store ) {
		super( store, "null", -1 );
	}
	
	public void writeFieldData( BinaryBuffer in, FieldSink out ) {
		throw Logger.newInternalException();
	}
	
	public int getJdbcType() {
		return 14;
	}
	
}
