package com.fenvedex;

import com.fenvedex.jdo.OID;

import java.util.Date;
import java.util.Stack;

/**
 * A common superclass for all object tree nodes.
 *
 * In general, ObjectNode wrap an object from the database.
 * However, a few special ObjectNode instances wrap some non
 * database objects such as ManagedClassMeta or ResultList.
 *
 */

public abstract class ObjectNode implements TreeItem, Comparable {
		/**
		 * Kinds select the tree style in computeStyle. Any other value makes it throw.
		 */
		public static final int KIND_PRIMITIVE = 1;
		public static final int KIND_REFERENCE = 2;
		public static final int KIND_CONTAINER = 3;
		public static final int KIND_MAP = 4;
        
        /**
         * The wrapped object; The value of the wrapped object could be the native Java null reference.
         */
        Object value;
        /**
         * The type that the parent declares for the position of this node, or null.
         */
        ExpressionType childType;
        /**
         * The label of the node.
         */
        String label;
        /**
         * The type of the value; it can be null.
         */
        ExpressionType dataType;
        /**
         * The node which parents this node in the tree.
         */
        ObjectNode parent;
        /**
         * An index identifying the index of the node within a collection or an array.
         */
        int index;
        /**
         * Information that is used when rendering the tree node.
         */
        Options options;
        /**
         * The title of the node, as used by buildPath.
         */
        String title;
        /**
         * The cached display name of the object, with its object id if it has one.
         */
        String path;
        /**
         * The visual representation of this node in the object-tree.
         */
        private Style styleCache;
        /**
         * The node string value.
         */
        private String stringCache;
        
        /**
         * A class that holds options information.
         */
        protected static class Options {
			public ValueCodec renderer;
            public boolean emphasized;
        }

        ObjectNode( Object value, ExpressionType dataType )
        {
			this.value = value;
			this.dataType = dataType;
        }
        
        final void initialize(
				ExpressionType childType, String text, String title, ObjectNode parent, int index )
        {
			this.parent = parent;
			this.index = index;
			// A child shares its parent's Options object, so setOptions on any node changes the
			// whole tree. Only a root creates new Options.
			if ( parent != null )
			{
				options = parent.options;
			}
			else
			{
				options = new Options();
			}
			this.childType = childType;
            // The text argument is stored as label, which computePath shows when there is no data
            // type.
            this.label = text;
			this.title = title;
        }

        /**
         * Does nothing by default.
         */
        public synchronized void close()
        {
		}
		
		public void setOptions( ValueCodec renderer, boolean emphasized )
		{
			options.renderer = renderer;
			options.emphasized = emphasized;
		}
        
		public final String getTitle()
		{
			return title;
		}
		
		/**
		 * Appends the titles of the ancestors below the root and of this node to the given text.
		 */
		public final String buildPath( String begin )
		{
			StringBuffer buffer = new StringBuffer( 256 );
            buffer.append( begin );
			
			Stack trail = new Stack();
			
			for ( ObjectNode parent = this; parent != null; parent = parent.getParent() )
			{
				trail.add( parent );
			}
			// Starts at size - 2, which skips the root. With trail [this, parent, root], the
			// parent's title is appended, then this node's.
			for ( int i = trail.size() - 1; i-- > 0; )
			{
				String node = ((ObjectNode)trail.get( i )).getTitle();
				
				// Index titles such as "[3] " attach directly; other titles get " => " in front.
				if ( ! node.startsWith( "[" ) )
				{
					node = " => " + node;
				}
				buffer.append( node );
			}				
			return buffer.toString();
		}

        public final Object getValue()
        {
            return value;
        }

        public final long getObjectId()
        {
			DatabaseSession session = getDatabase().getSession();
			
			if ( value != null )
			{
					OID oid = (OID) session.getObjectId( value );
					if ( oid != null )
					{
							// A null value, a missing id, or an id of 0 or less all give 0, which
							// computePath treats as no id.
							if ( oid.id > 0 )
							{
									return oid.id;
							}
					}
			}
			return 0;
        }

        /**
         * @return the type that the parent declares for the position of this node
         */
        public final ExpressionType getChildType()
        {
                return childType;
        }

        /**
         * @return the type descriptor of the object wrapped by this node
         */
        public final ExpressionType getDataType()
        {
                return dataType;
        }
        
        /**
         * @return the display name of the object
         */
        public final String getPath()
        {
			if ( path == null )
			{
				computePath();
			}
			return path;
        }

        protected void computePath()
        {
			if ( dataType == null )
			{
				path = IconLoader.formatName( label );
			}
			else
			{
				String displayName = null;
	
				// Elements of a primitive array are named by the type the parent declares.
				if ( childType instanceof PrimitiveArrayHandler )
					displayName = childType.getDisplayName();
				else
					displayName = dataType.getDisplayName();

				// A null display name yields an empty path.
				if ( displayName != null )
				{
					displayName = IconLoader.formatName( displayName );
				
					long id = getObjectId();
					// A positive id is appended, e.g. id 12 gives name#12.
					if ( id > 0 )
					{
							displayName = displayName + "#" + id;
					}
					path = displayName;
				}
				else
					path = "";
			}
        }

        /**
         * @return the visual style of how this node shold be presented in the tree
         */
        public final Style getStyle()
        {
			// Computed once; refresh does not clear it.
			if ( styleCache == null )
			{
				styleCache = computeStyle();
			}
			return styleCache;
        }

        private final Style computeStyle()
        {
			ValueCodec settings = ValueCodec.getInstance();
			boolean emphasized = options.emphasized;
        
			switch ( getKind() )
			{
			case KIND_PRIMITIVE:
					return settings.getSimpleFieldsStyle( emphasized );
			case KIND_REFERENCE:
					return settings.getUserObjectsStyle( emphasized );
			case KIND_CONTAINER:
					return settings.getCollectionsStyle( emphasized );
			case KIND_MAP:
					return settings.getMapEntriesStyle( emphasized );
			default:
					throw Logger.newInternalException();
			}
        }
        
        /**
         * @return One of the KIND_xxx constants. Determines how the node is displayed
         */
        public abstract int getKind();

        public boolean hasValue( boolean suppressException )
        {
                	return value != null;
        }

        public final ObjectNode getParent()
        {
			return parent;
        }
        
        public final int getIndex()
        {
			return index;
        }
        
        public boolean isLeaf()
        {
			// A container with a null or empty value is a leaf.
			return getChildCount() == 0;
        }
        
        public abstract int getChildCount();
        public abstract ObjectNode getChild( int index );

        /**
         * @return the type of children at position index,
         * if this object node represents some type of collection, or null otherwise
         */
        ExpressionType childTypeAt( int index )
        {
			return null;
        }

        String getChildTypeName( int index )
        {
			ExpressionType childType = childTypeAt(index);
			
			if ( childType != null )
			{
					return childType.getDisplayName();
			}
			// Used when no child type is declared for the index.
			return "java.lang.Object";
        }

        String indexLabel( int index )
        {
			// The trailing space is part of the title, e.g. index 3 gives "[3] ".
			return "[" + index + "] ";
        }

        /**
         * Updates all properties of this node.
         */
        public void refresh()
        {
			if ( parent != null )
			{
					// The index may have changed, so the declared type and index title are read
					// again from the parent. Cached text is rebuilt on next use.
					childType = parent.childTypeAt( index );
					title = parent.indexLabel( index );
			}
			stringCache = null;
			path = null;
        }
        
        public boolean isEditable()
        {
			// A root node is never editable.
			return parent != null && parent.canEditChild( this, index );
        }
        
        boolean canEditChild( ObjectNode child, int index )
        {
			return true;
        }
        
        public Object getRawValue()
        {
			return value;
        }
        
        public ValueEditor getEditor()
        {
			return null;
        }

        /**
		 * Stores the converted value in the parent and returns the parent's value,
		 * or null if the node is not editable.
		 */
        public final Object setValue( Object inputValue )
        {
			// The converted value is written into the parent at this node's index, and the
			// parent's value is returned.
			if ( isEditable() )
			{
				value = convertValue(inputValue);
				parent.setChild( index, value );				
				return parent.getValue();
			}
			return null;
        }
        
        public void setChild( int index, Object item ) {}

        protected Object convertValue( Object inputValue )
        {
			return inputValue;
        }
        
        public boolean allowsEditing()
        {
			return false;
        }
        
        public void openEditor()
        {
			throw Logger.newInternalException();
        }
        
        public final boolean canDelete()
        {
			// Only a node with a parent and a value can be deleted.
			return parent != null && parent.childHasValue( this, index );
        }
        
        boolean childHasValue( ObjectNode child, int index )
        {
			return child.hasValue( true );
        }
        
        public void deleteAt( int index )
        {
			throw Logger.newInternalException();
        }
        
        public boolean canMove( int fromIndex, int toIndex )
        {
			return false;
        }
        
        public boolean moveChild( int fromIndex, int toIndex )
        {
			return false;
        }

        public final boolean canEditValue()
        {
			return hasValue( true ) && parent != null && parent.canEditAt( this, index );
        }
        
        final boolean canEditAt( ObjectNode child, int index )
        {
			return canEditChild(child,index);
        }

        public boolean canDrop( ObjectNode droppedItems[] )
        {
			// Default rule: exactly one node, whose type fits the declared child type, or any type
			// when none is declared.
			return droppedItems.length == 1 &&
						( childType == null || childType.isAssignableFrom( droppedItems[0].getDataType() ) );
        }

        public void dropItems( ObjectNode droppedItems[] )
        {
			MainWindow.instance.refresh( 16 );
        }

        public final int compareTo( Object o )
        {
			ObjectNode other = (ObjectNode) o;
			// Orders siblings by index alone; value and parent are ignored.
			return index - other.index;
        }

        // -------------------------------------------------------------------------
        // From java.lang.Object
        // -------------------------------------------------------------------------
        public String toString()
        {
			if ( stringCache == null )
			{
					stringCache = toString( value );
			}
			return stringCache;
        }
        
        static String toString( Object inputValue )
        {
			if ( inputValue == null )
			{
					return "null";
			}
			if ( inputValue instanceof String )
			{
					// Strings are decoded, newlines become '|' to keep one line, and the result is
					// quoted.
					String text =		ValueCodec.getInstance()
												.decode( (String) inputValue )
												.replace( '\n', '|' );
					return "\"" + text + "\"";
			}
			if ( inputValue instanceof Character )
			{
					return ValueCodec.getInstance().decode( (Character) inputValue ).toString();
			}
			if ( inputValue instanceof Date )
			{
				return IconLoader.formatDate((Date)inputValue);
			}	
			return inputValue.toString();
        }
        
        public final String getDisplayValue()
        {
			if ( value instanceof String )
			{
				// Unlike toString, a string comes back decoded but unquoted, with its newlines
				// kept.
				return ValueCodec.getInstance().decode( (String) value );
			}
			return toString();
        }
        
        final MainWindow getApp()
        {
			return MainWindow.instance;
        }
    
        final Database getDatabase()
        {
			return MainWindow.instance.getDatabase();
        }
        
		static final class ObjectIdLabel
		{
			private String text;
			
			ObjectIdLabel( long id )
			{
				// e.g. id 42 gives "#42".
				text = "#" + id;
			}
			
			public String toString()
			{
				return text;
			}
		}

    /**
     * See <code>Object.equals</code>.
     *
     */
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( ! ( o instanceof ObjectNode ) ) return false;

        final ObjectNode other = (ObjectNode)o;

        // Different indexes are allowed only when both nodes wrap the same non-null object.
        // Parents are then compared up to the root.
        if ( index != other.index && ( value != other.value || value == null ) ) return false;
        if ( parent == other.parent ) return true;
        if ( parent == null ) return false;
        return parent.equals( other.parent );
    }

}
