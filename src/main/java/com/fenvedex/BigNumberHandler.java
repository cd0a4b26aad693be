/*
 * Serializes BigInteger or BigDecimal values, chosen by typeCode, as a byte block holding the
 * two's-complement integer. For BigDecimal a var-int scale follows that block. readValue,
 * skipValue and writeFieldData read this same layout in the same order.
 */
package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class BigNumberHandler extends ExpressionType {
	
	public BigNumberHandler( ClassRegistry store, String className, int classType ) {
		super( store, className, classType );
	}
	
	// type code 16 is BigInteger, otherwise BigDecimal
	public int getJdbcType() {
		if( typeCode == 16 )
			return 8;
		else
			return 9;
	}
	
	public void writeValue( Object value, ObjectEntry objectEntry, ObjectSerializer context ) {
		byte[] b;
		if( typeCode == 16 ) {
			BigInteger v = (BigInteger) value;
			b = v.toByteArray();
			context.writeBytes( b );
		}
		else {
			BigDecimal v = (BigDecimal) value;
			b = v.unscaledValue().toByteArray();
			context.writeBytes( b );
			
			// Only the unscaled value is in the byte block, so the scale must follow it; e.g.
			// 12.34 is written as the bytes of 1234 and then scale 2, and readValue rebuilds it
			// with new BigDecimal(1234, 2).
			context.writeVarInt( v.scale() );
		}
	}
	
	public Object readValue( ObjectEntry objectEntry, 
      BinaryBuffer in, DatabaseSession context, PathTree path, int lock ) {
		BigInteger v = new BigInteger( in.readBytes() );
		
		if( typeCode == 16 )
			return v;
		else
			return new BigDecimal( v, in.readVarInt() );
	}
	
	public void skipValue( BinaryBuffer in ) {
		in.skipBytes();
		if( typeCode == 17 ) in.skipVarInt();
	}
	
	public void writeFieldData( BinaryBuffer in, FieldSink out ) {
		BigInteger v = new BigInteger( in.readBytes() );
		if( typeCode == 16 )
			out.writeBigInteger( v );
		else
			out.writeBigDecimal( new BigDecimal( v, in.readVarInt() ) );
	}
	
	public Object newInstanceFrom( String value ) {
		// A null string becomes "0", so the superclass parses a zero instead of receiving null.
		if( value == null ) value = "0";
		return super.newInstanceFrom( value );
	}
	
}
