/*
 * Tree node that lists the stored instances of one managed class, read lazily through a database
 * cursor opened on the class name. Its data type is the class metadata itself. Children can be
 * deleted from the store, and dropping nodes of exactly that type creates new persistent objects.
 */
package com.fenvedex;

public final class ExtentNode extends LazyChildrenNode
{
	ExtentNode( ManagedClassMeta metaData )
	{
		super( metaData, metaData );
		
		initialize( null, null, "Extent", null, 0 );
		reloadCursor();
	}
	
	protected void reloadCursor()
	{
		// Any earlier cursor is closed before a new one opens, and reading restarts at index 0.
		if ( cursor != null )
		{
			cursor.close();
		}
		cursor = getDatabase().getSession().
								openCursor(
									dataType.getClassName(),
									ValueCodec.getInstance().isHighlightRows());
		cursorIndex = 0;
	}

	public boolean allowsEditing()
	{
		return true;
	}
	
	public void openEditor()
	{
		if ( allowsEditing() )
		{
			EditDialog dialog =	new EditDialog(
																MainWindow.getMainWindow(),
																1,
																null,
																getDataType() );
			dialog.show();
		}
	}
	
	public void deleteAt( int index )
	{
		Object child = fetchChild(index);

		getDatabase().getSession().deletePersistent(child);
	}
	
	public boolean canDrop( ObjectNode droppedNodes[] )
	{
		ExpressionType dataType = getDataType();
		for ( int i = droppedNodes.length; i-- > 0; )
		{
			// Types are compared by reference, so only nodes with this very type descriptor are
			// accepted, and an empty array is accepted.
			if ( droppedNodes[i].getDataType() != dataType )
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stores a new persistent instance for each dropped node and copies the
	 * dropped value into it.
	 */
	public void dropItems( ObjectNode droppedNodes[] )
	{
		ManagedClassMeta metaData = (ManagedClassMeta) getDataType();
		for ( int i = droppedNodes.length; i-- > 0; )
		{
			Object entry = droppedNodes[i].getValue();
			Object newObject = metaData.newInstanceFrom(null);
			// The new object is registered with the session before rollback fills it from the
			// dropped value.
			getApp().getDatabase().getSession().makePersistent(newObject);
			metaData.rollback( newObject, entry );
		}
		getApp().refresh(16);
	}
}
