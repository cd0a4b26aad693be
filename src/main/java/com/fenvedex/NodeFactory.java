/*
 * Builds the tree node for any value. Metadata of a managed class becomes an extent node, and
 * everything else goes through createNode, which picks the node class from the value and its
 * resolved type and then links the node into the tree. The type comes from the database session
 * unless the value is null, a result list, a throwable or an object id label, or the declared
 * element type is a primitive array handler.
 */
package com.fenvedex;

import java.util.Map;

public class NodeFactory
{
    public static ObjectNode wrap( Object value, String label )
    {
            // The label is not used for class metadata, because the extent gives itself its own
            // title.
            if ( value instanceof ManagedClassMeta )
            {
                    return new ExtentNode( (ManagedClassMeta)value );
            }
            // Creates a root node, with no parent, index 0 and no declared element type.
            return createNode( value, null, 0, label, null, null );
    }

    /**
     * Chooses the node class from the value and its type.
     */
    static ObjectNode createNode(
                    Object value, ObjectNode parent, int index, String label, ExpressionType elementType, String text )
    {
        ExpressionType dataType = elementType;
        ObjectNode node;

        if (value == null || value instanceof ResultList || value instanceof Throwable ||
            value instanceof ObjectNode.ObjectIdLabel || elementType instanceof PrimitiveArrayHandler)
	{
            dataType = elementType;
        }
        else
        {
            dataType = MainWindow.instance.getDatabase().getSession().typeOf( value );
        }

        // Order matters: a throwable wins over every other case, and any other child of a
        // Map-valued parent becomes a map entry before its own type is examined.
        if (value instanceof Throwable)
            node = new BrokenReferenceNode( (Throwable)value, dataType );

        else if ( parent != null && parent.getValue() instanceof Map )
            node = new MapEntryNode( value );

        else if (value instanceof ObjectNode.ObjectIdLabel)
            node = new ValueNode (value, null);
        
        else if (value instanceof ResultList)
            node = new ExternalNode ((ResultList)value);
        
        else if (dataType instanceof ManagedClassMeta)
            node = new PlainNode (value, dataType);
        
        else if (dataType instanceof CollectionType) 
            node = new CollectionNode (value, dataType);
        
        else if (dataType instanceof MapHandler)
            node = new CollectionNode (value, dataType);
        
        else if (dataType instanceof AbstractArrayMapping)
            node = new ArrayNode (value, dataType);
        
        else if (dataType instanceof OtherType) {
            // A type outside the known kinds is treated as a collection when its Java class
            // implements java.util.Collection; that class is looked up once and then cached.
            Class clazz = dataType.getJavaClass();

            if (clazz != null && (collectionClass==null ? (collectionClass=classForName("java.util.Collection")) : collectionClass).isAssignableFrom(clazz))
                node = new CollectionNode (value, dataType);
            else
                node = new ValueNode (value, dataType);
        }
        else
            if (elementType==null && dataType==null)
               node = new PlainNode (value, dataType);
            else
               node = new ValueNode (value, dataType);

        // The element type becomes the node's child type, text becomes its label, and the label
        // argument becomes its title.
        node.initialize ( elementType, text, label, parent, index );
        return node;
    }
      
    static Class collectionClass;
    
    static Class classForName (String name) {
        try {
            return Class.forName (name);
        }
        catch (ClassNotFoundException e) {
            // A missing core class is turned into an error rather than a checked exception.
            throw new NoClassDefFoundError (e.getMessage());
        }
    }
}
