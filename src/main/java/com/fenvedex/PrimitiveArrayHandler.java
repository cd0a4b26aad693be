/*
 * Describes a primitive type to the query layer. It maps primitiveCode to a Java class, a default
 * value and a JDBC code, creates the matching PrimitiveArrayDataHandler for arrays, and offers
 * operator completions.
 */
package com.fenvedex;

import java.util.List;

public final class PrimitiveArrayHandler extends OtherType {
	
	public PrimitiveArrayHandler( ClassRegistry store, int classType, int typeCode ) {
		super( store, ObjectDbInfo.primitiveClass( classType ), typeCode );
		this.primitiveCode = classType;
	}
	
	public final Class getJavaClass() {
		return ObjectDbInfo.primitiveClass( primitiveCode );
	}
	
	public int getJdbcType() {
		return primitiveCode;
	}
	
	protected AbstractArrayMapping createArrayType() {
		// The array handler's name is "[" followed by this type's descriptor character, and this
		// handler becomes its component type.
		return new PrimitiveArrayDataHandler( store, "[" + ObjectDbInfo.descriptorChar( primitiveCode ), 
		  primitiveCode, this );
	}
	
	public boolean isAssignableFrom( ExpressionType other ) {
		return super.isAssignableFrom( other ) || 
		  getTypeCode() - other.getTypeCode() == 17;
	}
	
	public String getPackagePattern() {
		return "Primitive Array";
	}
	
	public Object defaultValue() {
		return ObjectDbInfo.defaultValue( primitiveCode );
	}
	
	public void addCompletions( String classPrefix, List items, 
	  String purpose ) {
		// == and != are offered except for ordering. With no class prefix, type codes 1 and 18 get
		// only logical operators, and only outside ordering; every other code gets comparison and
		// arithmetic operators.
		if( !"ordering".equals( purpose ) ) {
			items.add( new MemberItem( "==", true ) );
			items.add( new MemberItem( "!=", true ) );
		}
		
		if( classPrefix == null ) {
			if( typeCode == 1 || 
			  typeCode == 18 )
			{
				if( !"ordering".equals( purpose ) )
					addLogicalOperators( items );
			}
			else {
				addComparisonOperators( items, purpose );
				addArithmeticOperators( items );
			}
		}
	}
	
}
