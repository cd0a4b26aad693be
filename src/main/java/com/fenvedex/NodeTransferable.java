/*
 * Carries selected tree nodes for drag and drop or the clipboard. It offers two flavors: the node
 * array itself, for transfers inside the application, and plain text built from each node's string
 * form. The array passed to the constructor is held and handed out as it is, so later changes to
 * that array show up in the transfer.
 */
package com.fenvedex;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public final class NodeTransferable 
              implements Transferable, ClipboardOwner
{
    /**
     * The representation class is ObjectNode[], and the second argument is only a human-readable
     * name.
     */
    public static DataFlavor NODE_FLAVOR = 
		new DataFlavor( (new ObjectNode[0]).getClass(), "Delegate[]" );
    
    public static DataFlavor[] FLAVORS = { NODE_FLAVOR, DataFlavor.stringFlavor };

	private ObjectNode[] nodes;

    public NodeTransferable( ObjectNode[] nodes )
    {
		this.nodes = nodes;
	}

    // -------------------------------------------------------------------------
    // From Transferable interface:
    // -------------------------------------------------------------------------

    public final DataFlavor[] getTransferDataFlavors()
    {
        return FLAVORS;
    }

    public final  boolean isDataFlavorSupported( DataFlavor flavor )
    {
        // Matching uses DataFlavor.equals, not identity, so an equal flavor built elsewhere is
        // also accepted.
        for ( int i = FLAVORS.length; i-- > 0; )
		{
            if ( flavor.equals( FLAVORS[i] ) )
			{
                return true;
			}
		}
        return false;
    }

    public final Object getTransferData( DataFlavor flavor )
            throws UnsupportedFlavorException
    {
        if ( NODE_FLAVOR.equals( flavor ) )
		{
			return nodes;
		}
        if ( DataFlavor.stringFlavor.equals( flavor ) )
		{
			return toString();
		}
        // Any other flavor is refused with the exception that Transferable declares.
        throw new UnsupportedFlavorException( flavor );
    }

    /**
     * The text of the string flavor: the text of each node, one per line.
     */
    public String toString()
    {
        StringBuffer text = new StringBuffer();
        for ( int i = 0; i < nodes.length; i++ )
        {
            if ( i > 0 )
            {
                // The separator goes only between entries, so two nodes give "a\nb" with no
                // trailing newline, and an empty array gives an empty string.
                text.append( '\n' );
            }
            text.append( nodes[i] );
        }
        return text.toString();
    }

    // -------------------------------------------------------------------------
    // From ClipboardOwner interface:
    // -------------------------------------------------------------------------

    public final void lostOwnership( Clipboard clipboard, Transferable transferable )
    {
	// ignored
    }
    
}
