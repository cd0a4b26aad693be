package com.fenvedex;

/**
 * Represents types in the 'Other Types' package.
 * Values of these types are not read, written or skipped by this handler -
 * all such methods throw an internal exception.
 */
public class OtherType extends ExpressionType {

	public OtherType(ClassRegistry store, String name, int code) {
		super(store, name, code);
	}
	
	public OtherType(ClassRegistry store, Class type, int code) {
		super(store, type, code);
	}

	public void writeValue(Object value, ObjectEntry parent, ObjectSerializer writer) {
		// should never be called
		throw Logger.newInternalException();
	}
	
	public Object readValue(ObjectEntry parent, BinaryBuffer reader, DatabaseSession session, PathTree field, int context) {
		// should never be called
		throw Logger.newInternalException();
	}
	
	public void skipValue(BinaryBuffer reader) {
		// should never be called
		throw Logger.newInternalException();
	}
	
	public void writeFieldData(BinaryBuffer reader, FieldSink sink) {
		// should never be called
		throw Logger.newInternalException();
	}
	
	public String getPackagePattern() {
		return "Other Types";
	}
}
