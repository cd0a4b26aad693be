/*
 * Base for handlers whose values are wrapped into IManaged containers: newInstanceFrom passes the
 * superclass result to toManaged, and compare orders two values by their own Comparable ordering.
 */
package com.fenvedex;

import java.util.Comparator;

public abstract class AbstractComparableHandler extends ExpressionType implements Comparator {
	
	public AbstractComparableHandler( ClassRegistry store, String className, int classType ) {
		super( store, className, classType );
	}
	
	public abstract IManaged toManaged( Object value );
	
	public Object newInstanceFrom( String value ) {
		return toManaged( super.newInstanceFrom( value ) );
	}
	
	public int compare( Object o1, Object o2 ) {
		// When either argument is not Comparable, compare returns 1 instead of throwing.
		if( o1 instanceof Comparable && o2 instanceof Comparable )
			return ((Comparable) o1).compareTo( o2 );
		else
			return 1;
	}
	
}
