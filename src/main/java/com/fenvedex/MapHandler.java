/*
 * Persists Hashtable, HashMap or TreeMap values as a compact-int entry count, then a serialized
 * comparator block for TreeMap, then alternating key and value elements. writeValue may re-key
 * entries the serializer replaces. readValue refills a reused hosted map or a new managed one from
 * createMap, and skipValue, readField and writeFieldData step over the same layout. While a
 * managed map is cleared, refilled or rolled back, its owner is detached with setOwner(null) and
 * restored afterwards. convertFromObject snapshots keys and values, and restoreState replays them.
 */
package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class MapHandler extends AbstractComparableHandler {
	
	public MapHandler( ClassRegistry store, String className, int classType ) {
		super( store, className, classType );
	}
	/**
	 * Indicate that the type is a reference type.
	 * @return true
	 */
	public boolean isReference() {
		return true;
	}
	
	public void writeValue( Object value, 
	  ObjectEntry objectEntry, ObjectSerializer context ) {
		int length;
		Map mapping = (Map) value;
		Map.Entry[] entries;
		Comparator comparator;
		Object curKey, newKey, newValue;
		WriteContext fInfo;
		Boolean cascadeDelete, dependent;
		
		context.writeCompactInt( mapping.size() );
		// type code 33 is TreeMap
		if( typeCode == 33 ) {
			comparator = ((TreeMap) mapping).comparator();
			// With a custom loader, a comparator that is this handler, which createMap installs as
			// the fallback, is written as null instead of being serialized.
			if( store.isCustomLoader() )
				if( comparator instanceof MapHandler )
					comparator = null;
			
			context.writeBytes( ObjectDbInfo.serialize( comparator ) );
		}
		
		// The current field's cascade-delete flag goes with each key and its dependent flag with
		// each value; both are null when there is no current field.
		fInfo = context.getCurrentField();
		cascadeDelete = fInfo!=null?fInfo.getCascadeDelete():null;
		dependent = fInfo!=null?fInfo.getDependent():null;
		
		length = mapping.size();
		// Entries are copied to an array first because the loop below removes and puts into the
		// same map, which would invalidate a live entrySet iterator.
		entries = (Map.Entry[]) mapping.entrySet().toArray( new Map.Entry[length] );
		for( int index = 0; index < length; index++ ) {
			Map.Entry entry = entries[index];
			curKey = entry.getKey();
			
			newKey = context.writeValue( curKey, cascadeDelete );
			newValue = context.writeValue( entry.getValue(), dependent );
			
			// A non-null result means the serializer substituted the object. A new key moves the
			// entry and keeps the new or the original value, while a new value alone is put under
			// the old key.
			if( newKey != null ) {
				if( newValue == null ) newValue = entry.getValue();
				mapping.remove( curKey );
				mapping.put( newKey, newValue );
			}
			else if( newValue != null )
				mapping.put( curKey, newValue );
		}
	}
	
	public Object readValue( ObjectEntry objectEntry, BinaryBuffer in, DatabaseSession ctx, 
	  PathTree path, int lock ) {
		int offset, length = in.readCompactInt();
		Map value, hosted=objectEntry!=null?(Map)objectEntry.getValue():null;
		IManaged managed;
		ObjectEntry owner = null;
		PathTree keyPath=null, valuePath=null;
		
		if( hosted == null )
			value = createMap( in, length, ctx );
		else {
			if( hosted instanceof IManaged ) {
				managed = (IManaged) hosted;
				owner = managed.getOwner();
				managed.setOwner( null );
			}
			
			(value = hosted).clear();
			// A reused hosted TreeMap keeps its own comparator, so the stored comparator block is
			// skipped rather than deserialized.
			if( typeCode == 33 ) {
				in.skipBytes();
			}
		}
		// Keys and values are read with the path's "#key" and "#value" children, or PathTree.LEAF
		// when a child is absent; with no path both stay null.
		if( path != null ) {
			keyPath = path.getChild( "#key" );
			if( keyPath == null ) keyPath = PathTree.LEAF;
			
			valuePath = path.getChild( "#value" );
			if( valuePath == null ) valuePath = PathTree.LEAF;
		}
		
		if( length > 0 ) {
			try {
				// The map stays pushed on the session while its elements are read. The finally
				// block pops it and restores the owner even if a read throws.
				ctx.pushObject( value );
				
				offset = length;
				// Each pass reads a key and then its value, matching the order writeValue wrote
				// them.
				while( offset-- > 0 )
					value.put( 
					  ctx.readElement( in, objectEntry, -1, keyPath, lock ), 
					  ctx.readElement( in, objectEntry, -1, valuePath, lock ) );
			}
			finally {
				ctx.popObject();
				if( owner != null ) ((IManaged) value).setOwner( owner );
			}
		}
		else if( owner != null )
			((IManaged) value).setOwner( owner );
		
		return value;
	}
	
	public void skipValue( BinaryBuffer in ) {
		// Each entry holds two stored objects, so the count is doubled: 3 entries mean 6 reads.
		int total = in.readCompactInt()<<1, offset=total;
		if( typeCode == 33 )
			in.skipBytes(); // skip comparator
		
		while( offset-- > 0 )
			store.readObject( in );
	}
	
	private Map createMap( BinaryBuffer in, int length, DatabaseSession ctx ) {
		Map mapping;
		Comparator comparator=null;
		// The initial capacity is twice the entry count plus one, with load factor 0.5; e.g. 4
		// entries give capacity 9.
		int size = length*2+1;
		
		switch( typeCode ) {
			case 31:
				mapping = new _Hashtable( size, 0.5f );
				break;
			case 32:
				mapping = new _HashMap( size, 0.5f );
				break;
			case 33:
				
				// A comparator that fails to deserialize is ignored and stays null. With a custom
				// loader a null comparator is replaced by this handler, whose compare uses
				// Comparable ordering.
				try { comparator = (Comparator) 
				  ObjectDbInfo.deserialize( in.readBytes() ); }
				catch( Exception e ) { }
				
				if( store.isCustomLoader() ) {
					if( comparator == null )
						comparator = this;
				}
				
				mapping = new _TreeMap( comparator );
				break;
			default:
				throw Logger.newInternalException();
		}
		return mapping;
	}
	
	public void clearValue( Object obj ) {
		Map mapping = (Map) obj;
		if( mapping instanceof IManaged ) {
			IManaged managed = (IManaged) mapping;
			ObjectEntry owner = managed.getOwner();
			managed.setOwner( null );
			mapping.clear();
			managed.setOwner( owner );
		}
		else {
			mapping.clear();
		}
	}
	
	public IManaged toManaged( Object value ) {
		switch( typeCode ) {
			case 32:
				return new _HashMap( (Map) value );
			case 33:
				return new _TreeMap( (SortedMap) value );
			case 31:
				return new _Hashtable( (Map) value );
			default:
				throw Logger.newInternalException();
		}
	}
	
	public Object convertFromObject( Object value ) {
		Map mapping = (Map) value;
		// Keys and values are copied into two lists in the map's iteration order, and restoreState
		// pairs them back by position.
		return new Object[] { 
		  new ArrayList( mapping.keySet() ), 
		  new ArrayList( mapping.values() ) };
	}
	
	public void rollback( Object target, Object original ) {
		ObjectEntry owner;
		IManaged managed;
		
		if( target instanceof IManaged ) {
			managed = (IManaged) target;
			owner = managed.getOwner();
			managed.setOwner( null );
			restoreState( (Map) target, original );
			managed.setOwner( owner );
		}
		else {
			restoreState( (Map) target, original );
		}
	}
	
	private void restoreState( Map target, Object original ) {
		Object[] ctx = (Object[]) original;
		Iterator keys = ((Collection)ctx[0]).iterator();
		Iterator values = ((Collection)ctx[1]).iterator();
		
		target.clear();
		while( keys.hasNext() )
			target.put( keys.next(), values.next() );
	}
	
	public void readField( long fieldOffset, BinaryBuffer in, boolean writes, EventSink tx ) 
	  throws IOException {
		int length = in.readCompactInt();
		// Here the comparator block is skipped using a compact-int length read just before it.
		if( typeCode == 33 )
			in.skipBytes( in.readCompactInt() );
		
		// Keys and values are passed on as 2n repeated items.
		store.readRepeated( fieldOffset, in, length<<1, tx );
	}
	
	public void writeFieldData( BinaryBuffer in, FieldSink out ) {
		int offset, length = in.readCompactInt();
		if( typeCode == 33 )
			in.skipBytes( in.readCompactInt() );
		
		// Each entry becomes startEntry, a key bracket, a value bracket and endEntry, all between
		// startMap and endMap.
		out.startMap( this );
		
		offset = length;
		while( offset-- > 0 ) {
			out.startEntry();
			out.startKey();
			store.readFields( in, out, null );
			out.endKey();
			
			out.startValue();
			store.readFields( in, out, null );
			out.endValue();
			out.endEntry();
		}
		
		out.endMap( this );
	}
	
}
