/*
 * Serializes arrays of one primitive type, chosen by primitiveCode, as a compact-int length
 * followed by each element in index order. ints and longs use var-length writes and the other
 * types use fixed-width writes. readValue rebuilds the array and reuses the one held by the object
 * entry when the lengths match. skipValue and writeFieldData walk the same layout element by
 * element through shared ExpressionType helpers, and clearValue zeroes an array in place.
 */
package com.fenvedex;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class PrimitiveArrayDataHandler extends AbstractArrayMapping {
	
	public PrimitiveArrayDataHandler( ClassRegistry store, String className, 
	  int typeCode, ExpressionType componentType ) {
		// The component handler goes to the superclass, and the constructor's typeCode becomes
		// primitiveCode, which every switch below uses to pick the element type.
		super( store, className, componentType );
		this.primitiveCode = typeCode;
	}
	
	public void writeValue( Object value, ObjectEntry objectEntry, ObjectSerializer context ) {
		byte[] b;
		char[] c;
		short[] s;
		int[] i;
		long[] l;
		float[] f;
		double[] d;
		boolean[] z;
		
		// Array.getLength measures any primitive array without knowing its type. The length is
		// written first so that readers can size the array before reading elements.
		int offset, length = Array.getLength( value );
		context.writeCompactInt( length );
		// Codes map to element types: 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double
		// and 12 boolean; any other code is an internal error.
		switch( primitiveCode ) {
			case 2:
				for( c=(char[])value, offset=0; offset<length; offset++ )
					context.writeChar( c[offset] );
				break;
			case 7:
				for( d=(double[])value, offset=0; offset<length; offset++ )
					context.writeDouble( d[offset] );
				break;
			case 6:
				for( f=(float[])value, offset=0; offset<length; offset++ )
					context.writeFloat( f[offset] );
				break;
			case 5:
				for( l=(long[])value, offset=0; offset<length; offset++ )
					context.writeVarLong( l[offset] );
				break;
			case 4:
				for( i=(int[])value, offset=0; offset<length; offset++ )
					context.writeVarInt( i[offset] );
				break;
			case 3:
				for( s=(short[])value, offset=0; offset<length; offset++ )
					context.writeShort( s[offset] );
				break;
			case 1:
				for( b=(byte[])value, offset=0; offset<length; offset++ )
					context.writeByte( b[offset] );
				break;
			case 12:
				for( z=(boolean[])value, offset=0; offset<length; offset++ )
					context.writeBoolean( z[offset] );
				break;
			default:
				throw Logger.newInternalException();
		}
	}
	
	// reuses the hosted array when its length matches
	public Object readValue( ObjectEntry objectEntry, BinaryBuffer in, 
      DatabaseSession ctx, PathTree path, int lock ) {
		byte[] b=null;
		char[] c=null;
		short[] s=null;
		int[] i=null;
		long[] l=null;
		float[] f=null;
		double[] d=null;
		boolean[] z=null;
		
		int offset;
		// The entry's current value, if any, is the candidate for reuse and is cast to the array
		// type of the selected case.
		Object target = objectEntry != null ? objectEntry.getValue() : null;
		int length = in.readCompactInt();
		switch( primitiveCode ) {
			case 1:
				b = (byte[]) target;
				// Reuse needs an exact length match: stored length 3 over a held byte[3]
				// overwrites that array, but over a byte[4] a new byte[3] is allocated. A reused
				// array is overwritten in full, so no old element survives.
				if( b == null || b.length != length )
					b = new byte[length];
				
				for( offset = 0; offset < length; offset++ )
					b[offset] = in.readByte();
				
				return b;
			case 2:
				c = (char[]) target;
				if( c == null || c.length != length )
					c = new char[length];
				
				for( offset = 0; offset < length; offset++ )
					c[offset] = in.readChar();
				
				return c;
			case 3:
				s = (short[]) target;
				if( s == null || s.length != length )
					s = new short[length];
				
				for( offset = 0; offset < length; offset++ )
					s[offset] = (short) in.readShort();
				
				return s;
			case 4:
				i = (int[]) target;
				if( i == null || i.length != length )
					i = new int[length];
				
				for( offset = 0; offset < length; offset++ )
					i[offset] = in.readVarInt();
				
				return i;
			case 5:
				l = (long[]) target;
				if( l == null || l.length != length )
					l = new long[length];
				
				for( offset = 0; offset < length; offset++ )
					l[offset] = in.readVarLong();
				
				return l;
			case 6:
				f = (float[]) target;
				if( f == null || f.length != length )
					f = new float[length];
				
				for( offset = 0; offset < length; offset++ )
					f[offset] = in.readFloat();
				
				return f;
			case 7:
				d = (double[]) target;
				if( d == null || d.length != length )
					d = new double[length];
				
				for( offset = 0; offset < length; offset++ )
					d[offset] = in.readDouble();
				
				return d;
			case 12:
				z = (boolean[]) target;
				if( z == null || z.length != length )
					z = new boolean[length];
				
				for( offset = 0; offset < length; offset++ )
					z[offset] = in.readBoolean();
				
				return z;
			default:
				throw Logger.newInternalException();
		}
	}
	
	/**
	 * Each element is skipped by its primitive code, since var-int and var-long elements vary in
	 * width.
	 */
	public void skipValue( BinaryBuffer in ) {
		int total = in.readCompactInt(), offset=total;
		
		while( offset-- > 0 ) ExpressionType.skipByType( primitiveCode, in );
	}
	
	/**
	 * Elements are zeroed in place, keeping array identity and length; an empty array is left
	 * unchanged.
	 */
	public void clearValue( Object obj ) {
		switch( primitiveCode ) {
			case 1:
				Arrays.fill( (byte[])obj, (byte)0 ); 
				break;
			case 2:
				Arrays.fill( (char[])obj, (char)0 ); 
				break;
			case 3:
				Arrays.fill( (short[])obj, (short)0 ); 
				break;
			case 4:
				Arrays.fill( (int[])obj, 0 ); 
				break;
			case 5:
				Arrays.fill( (long[])obj, 0L ); 
				break;
			case 6:
				Arrays.fill( (float[])obj, 0f ); 
				break;
			case 7:
				Arrays.fill( (double[])obj, 0d ); 
				break;
			case 12:
				Arrays.fill( (boolean[])obj, false ); 
				break;
			default:
				throw Logger.newInternalException();
		}
	}
	
	/**
	 * Each element is wrapped in startIndex and endIndex with its position, inside startArray and
	 * endArray.
	 */
	public void writeFieldData( BinaryBuffer in, FieldSink out ) {
		int length = in.readCompactInt();
		
		out.startArray( this );
		
		for( int i=0; i<length; i++ ) {
			out.startIndex( i );
			ExpressionType.writeByType( in, primitiveCode, out );
			out.endIndex( i );
		}
		
		out.endArray( this );
	}
	
}
