/*
 * Stores object arrays as a varint length, then for type code 36 the array class name, then each
 * element through the serializer. readValue resolves the runtime component class from that name,
 * reuses the entry's array when the length matches, and reads elements between pushObject and
 * popObject on the session. skipValue, readField and writeFieldData consume the same layout
 * without building an array.
 */
package com.fenvedex;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

public final class ObjectArrayMapping extends AbstractArrayMapping{

	private Class elementClass;
	
	public ObjectArrayMapping(ClassRegistry store, String className, ExpressionType elementType){
		super(store, className, elementType);
		elementClass = elementType.getJavaClass();
	}

	public boolean isReference(){
		return true;
	}
	
	public void writeValue(Object value, ObjectEntry entry, ObjectSerializer out){
		
		Object[] array = (Object[])value;
		int length = array.length;

		out.writeVarInt(length);

		if (typeCode == 36){
			String key = getClassName();
			
			// Object[] is stored as an empty name; readValue then keeps elementClass as the
			// component type.
			if (key.equals("[Ljava.lang.Object;")) key = "";
			out.writeClassName(key);
		}
		
		WriteContext desc = out.getCurrentField();
		Boolean isDependent = desc != null? desc.getDependent() : null;
		
		for (int i = 0; i < length; i++){
			// The serializer may hand back a replacement element, which is stored back into the
			// array.
			Object replacement = out.writeValue(array[i], isDependent);
			if (replacement != null){
				array[i] = replacement;
			}
		}
	}
	
	public Object readValue(ObjectEntry entry, BinaryBuffer in, DatabaseSession session, PathTree loadTree, int loadDepth){

		Object[] array = (entry != null)?(Object[])entry.getValue() : null;
		Class newType = elementClass;
		int length = in.readVarInt();
		
		if (typeCode == 36){
			String key = in.readClassName();
			
			if (key.length() != 0){
				Class keyClass = store.findClass(key);
				if (keyClass != null) newType = keyClass.getComponentType();
			}
			if (entry != null && key.length() != 0){
				// The entry's info is set to the scheme named by the stored class name.
				entry.setInfo(store.getSchemeByName(key, true));
			}
		}

		// A new array is made when none exists or the length differs, e.g. a stored length of 5
		// against an existing 3-slot array.
		if (array == null || array.length != length){
			array = (Object[])Array.newInstance(newType, length);
		}

		if (length > 0){
			try{
				session.pushObject(array);
				for (int i = 0; i < length; i++){
					array[i] = session.readElement(in, entry, -1, loadTree, loadDepth);
				}
			}finally{
				// Runs even when reading an element throws, so every pushObject is paired with
				// popObject.
				session.popObject();
			}
		}
		return array;
	}
	
	public void skipValue(BinaryBuffer in){
		int count = in.readVarInt();
		// The class name that writeValue puts after the length for type code 36.
		if (typeCode == 36){
			in.readClassName();
		}
		while (count-- > 0){
			store.readObject(in);
		}
	}

	public void clearArray(Object array){
		Arrays.fill((Object[])array, null);
	}

	public void readField(long id, BinaryBuffer in, boolean inPath, EventSink sink) throws IOException{
		int count = in.readVarInt();

		if (typeCode == 36){
			in.readClassName();
		}
		store.readRepeated(id, in, count, sink);
	}
	
	public void rejectLoad(long id, BinaryBuffer in, boolean existing, NullTask nullTask){
		throw Logger.newInternalException();
	}
	
	public void writeFieldData(BinaryBuffer in, FieldSink fields){
		int count = in.readVarInt();
		if (typeCode == 36){
			in.readClassName();
		}

		fields.startArray(this);
		for (int i = 0; i < count; i++){
			fields.startIndex(i);
			store.readFields(in, fields, getElementType());
			fields.endIndex(i);
		}
		fields.endArray(this);
	}
}
