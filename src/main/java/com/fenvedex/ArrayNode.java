/*
 * Tree node for a Java array, using java.lang.reflect.Array so that primitive and object arrays
 * are handled the same way. Children are addressed by index. Reads go through
 * DatabaseSession.prepareRead and writes through prepareWrite before the array is touched. Every
 * element shares the element type of the AbstractArrayMapping data type, and a move shifts
 * elements in place rather than swapping two of them.
 */
package com.fenvedex;

import java.lang.reflect.Array;

final class ArrayNode extends ContainerNode
{
	
	ArrayNode( Object value, ExpressionType dataType )
	{
		super( value, dataType );
	}
		
	public final int getKind()
	{
		return ObjectNode.KIND_CONTAINER;
	}
	
	public int getChildCount()
	{
		// A null array reports no children instead of failing.
		return ( value != null ) ? Array.getLength( value ) : 0;
	}
	
	Object getValueAt( int index )
	{
		Object target = value;
		
		if ( target == null )
		{
			throw Logger.newInternalException();
		}
		DatabaseSession.prepareRead( target );
		return Array.get( target, index );
	}
	
	ExpressionType childTypeAt( int index )
	{
		// All positions share one element type, so index is ignored.
		return ((AbstractArrayMapping) dataType).getElementType();
	}
	
	/**
	 * Strips a trailing "[]" from the label, if there is one.
	 */
	String getChildTypeName( int index )
	{
		if ( label != null && label.endsWith( "[]" ) )
		{
			return label.substring( 0, label.length() - 2 );
		}
		else
			return super.getChildTypeName(index);
	}

	public void setChild( int index, Object item )
	{
		super.setChild( index, item );
		
		try
		{
			getDatabase().getSession();
			DatabaseSession.prepareWrite( value );
			// An element that the array's component type rejects raises IllegalArgumentException,
			// which is shown in a dialog instead of propagating.
			Array.set( value, index, item );
		}
		catch ( IllegalArgumentException e )
		{
			getApp().showMessageDialog( "Array Setting Error", e );
		}
	}

	public boolean canMove( int fromIndex, int toIndex )
	{
		if ( value == null )
		{
			return false;
		}
		// Moving an element onto its own index is refused, so moveChild returns false for a no-op
		// move.
		if ( fromIndex == toIndex )
		{
			return false;
		}
		else
		{
			int length = Array.getLength( value );
			
			if ( fromIndex < 0 || fromIndex >= length )
			{
				return false;
			}
			if ( toIndex < 0 || toIndex >= length )
			{
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Moves an element and shifts the elements between the two positions.
	 */
	public boolean moveChild(int fromIndex, int toIndex)
	{
		if ( ! canMove( fromIndex, toIndex ) )
		{
			return false;
		}
		getDatabase().getSession();
		DatabaseSession.prepareWrite( value );
		Object item = Array.get( value, fromIndex );
		if ( fromIndex < toIndex )
		{
			// Example: moving 1 to 4 in [a,b,c,d,e] copies c,d,e down one slot to give
			// [a,c,d,e,e], then stores b at 4 to give [a,c,d,e,b].
			System.arraycopy( value, fromIndex + 1, value, fromIndex, toIndex - fromIndex );
		}
		else
		{
			// Moving backwards opens a gap at toIndex by shifting the elements from toIndex to
			// fromIndex-1 up one slot.
			System.arraycopy( value, toIndex, value, toIndex + 1, fromIndex - toIndex );
		}
		Array.set( value, toIndex, item );
		return true;
	}
	
	public String toString()
	{
		if ( value != null )
		{
			return "[length = " + getChildCount() + "]";
		}
		return super.toString();
	}
	
}
