/*
 * Describes an array type for the expression type system: it keeps the element type and the
 * nesting depth, folds the depth into the type mask, copies array contents reflectively, builds
 * arrays from a length string and offers a "length" completion.
 */
package com.fenvedex;

import java.lang.reflect.Array;
import java.util.List;

public abstract class AbstractArrayMapping extends ExpressionType{

	static final int ARRAY_FLAG = 4;

	private ExpressionType elementType;
	private int depth;
	
	public AbstractArrayMapping(ClassRegistry store, String className, ExpressionType elementType){
		super(store, className, elementType.getTypeCode());

		this.elementType = elementType;
		// Depth is one more than an array element's depth, so for int[][] the element int[] has
		// depth 1 and this type gets 2.
		depth = 1;
		if (elementType instanceof AbstractArrayMapping){
			depth += ((AbstractArrayMapping)elementType).getSubtype();
		}
		typeMask += depth;
	}
	

	public void setTypeCode(int typeCode){
		super.setTypeCode(typeCode);
		// ORs the depth into the mask after the base class has applied the new code.
		typeMask |= getSubtype();
	}
	
	public ExpressionType getElementType(){
		return elementType;
	}
	
	
	public final int getSubtype(){
		return depth;
	}
	
	public final String getDisplayName(){
		return new StringBuffer().append(elementType.getDisplayName()).append("[]").toString();
	}
	
	public int getFixedSize(){
		return -1;
	}
	
	protected AbstractArrayMapping createArrayType(){
		return new ObjectArrayMapping(store, new StringBuffer().append("[").append(getClassName()).toString(), this);
	}
	
	public Object convertFromObject(Object value){
		try{
			// Builds an empty array of the same component type and length and lets rollback copy
			// into it; any exception, such as from a null or non-array value, yields null.
			Object newArray = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
			rollback(newArray, value);
			return newArray;
		}catch (Exception e){
		}
		return null;
	}
	
	public void rollback(Object targetValue, Object sourceValue){
		ObjectDbInfo.arraycopy(sourceValue, 0, targetValue, 0, Array.getLength(sourceValue));
	}

	public String getPackagePattern(){
		return elementType.getPackagePattern();
	}
	
	public Object newInstanceFrom(String value){
		try{
			// The string is the length, so "3" gives a three-slot array of the element class; a
			// non-number or negative value yields null.
			return Array.newInstance(elementType.getJavaClass(), Integer.parseInt(value)); 
		}catch (Exception e){
			return null;
		}
	}

	public void addCompletions(String prefix, List completions, String casePattern){
		super.addCompletions(prefix, completions, casePattern);
		
		if (prefix != null && "length".startsWith(prefix)){
			completions.add(new MemberItem(true));
		}
	}
}
