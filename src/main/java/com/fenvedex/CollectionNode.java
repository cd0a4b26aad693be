/*
 * Tree node for a collection or a map, browsed through an indexed list. A List value is used
 * directly, while other collections and map keys are copied into a snapshot ArrayList. Because of
 * that split, edits made to a snapshot are pushed back into the real value, and only a List that
 * is wrapped directly can be reordered. syncList rebuilds the view when the node is built and on
 * refresh. Editing opens an EditDialog and creates an empty value first if the value is null.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

//=============================================================================

final class CollectionNode extends ContainerNode
{
	/**
	 * Either the wrapped List itself or a snapshot of it; null when the value is null.
	 */
	private List list;
	
	CollectionNode( Object value, ExpressionType dataType )
	{
		super( value, dataType );
		
		syncList();
	}
		
	/**
	 * Builds the indexed view of the wrapped collection or of a map's keys.
	 */
	private void syncList()
	{
		Object target = value;
		
		if ( target == null )
		{
			list = null;
		}
		else if ( target instanceof List )
		{
			list = (List) target;
		}
		else if ( target instanceof Collection )
		{
			list = new ArrayList( (Collection) target );
		}
		else if ( target instanceof Map )
		{
			// For a map, the children are its keys, in the map's key iteration order.
			list = new ArrayList( ((Map)target).keySet() );
		}
		else
		{
			throw Logger.newInternalException();
		}
	}
	
	public int getKind()
	{
		return ObjectNode.KIND_CONTAINER;
	}
	
	public int getChildCount()
	{
		return ( list != null ) ? list.size() : 0;
	}
	
	Object getValueAt( int index )
	{
		Object target = value;
		
		if ( target == null )
		{
			throw Logger.newInternalException();
		}
		// Reads from the view, not from the live collection.
		return list.get( index );
	}
	
	public void refresh()
	{
		syncList();
		
		super.refresh();
	}
	
	public void setChild( int index, Object item )
	{
		super.setChild( index, item );
		
		list.set(index, item);
		// A snapshot is written back by clearing the collection and re-adding every element, so a
		// set collapses duplicate values. A map value cannot be written this way.
		if (list != value)
			if ( value instanceof Collection )
			{
				Collection collection = (Collection) value;
		
				collection.clear();
				collection.addAll( list );
			}
			else 
			{
				throw Logger.newInternalException();
			}
	}
	
	public boolean allowsEditing()
	{
		return true;
	}
	
	public void openEditor()
	{
		if ( allowsEditing() )
		{
			if ( value == null )
			{
				// A null value is replaced by a fresh instance of the data type before the dialog
				// opens.
				setValue( dataType.newInstanceFrom( null ) );
				
				getApp().refresh( 31 );
			}
			if ( value instanceof Collection )
			{
				EditDialog dialog =	new EditDialog(
									MainWindow.getMainWindow(),
									3,
									this,
									null );
				dialog.show();
			}
			else if ( value instanceof Map )
			{
				EditDialog dialog =	new EditDialog(
									MainWindow.getMainWindow(),
									4,
									this,
									null );
				dialog.show();
			}
			else
			{
				throw Logger.newInternalException();
			}
		}
	}
	
	public void deleteAt( int index )
	{
		// A wrapped List loses the element by index. With a snapshot, the element is removed from
		// the view and then removed by value from the collection, or by key from a map.
		if ( list == value )
		{
			((List)list).remove( index );
		}
		else
		{
			Object child = list.get( index );
			
			list.remove( index );
			if ( value instanceof Collection )
			{
				((Collection)value).remove( child );
			}
			else
			{
				((Map)value).remove( child );
			}
		}
		cache = null;
	}
	
	/**
	 * Only a wrapped list can be reordered.
	 */
	public boolean canMove( int fromIndex, int toIndex )
	{
		if ( value == null || list != value )
		{
			return false;
		}
		if ( fromIndex == toIndex )
		{
			return false;
		}
		else
		{
			int length = list.size();
			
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
	
	public boolean moveChild( int fromIndex, int toIndex )
	{
		if ( ! canMove( fromIndex, toIndex ) )
		{
			return false;
		}
		((List)list).add( toIndex, ((List)list).remove( fromIndex ) );
		
		return true;
	}

	public boolean canDrop( ObjectNode droppedNodes[] )
	{
		// Drops are accepted into any collection but never into a map, and the element types are
		// not checked.
		return value instanceof Collection;
	}

	public void dropItems( ObjectNode droppedNodes[] )
	{
		Collection collection = (Collection) value;
		
		for ( int i = 0; i < droppedNodes.length; i++ )
		{
			// Each value is added to the live collection, and the view is left as it is.
			collection.add( droppedNodes[i].getValue() );
		}
		getApp().refresh( 16 );
	}

	public String toString()
	{
		// Produces text such as "[3 objects]"; a null value falls back to the superclass text.
		if ( list != null )
		{
			int size = list.size();

			if ( size == 0 )
			{
				return "[empty]";
			}
			if ( size == 1 )
			{
				return "[1 object]";
			}
			return "[" + size + " objects]";
		}
		return super.toString();
	}
	
}
