/*
 * Stores date values as a long of milliseconds, followed for timestamps by a varint of
 * nanoseconds. The type code picks the class: 12 java.util.Date, 13 java.sql.Date, 14 Time and 15
 * Timestamp, with managed subclasses created on load and plain ones in writeFieldData. When an
 * entry already holds a date, reads update it in place through setTime and setNanos, which detach
 * the managed owner during the change.
 */
package com.fenvedex;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public final class DateMapping extends AbstractComparableHandler{

	public DateMapping(ClassRegistry store, String className, int typeCode){
		super(store, className, typeCode);
	}

	public int getJdbcType(){
		return 11;
	}

	public void writeValue(Object value, ObjectEntry entry, ObjectSerializer out){
		if (value instanceof java.sql.Timestamp){
			java.sql.Timestamp timestamp = (java.sql.Timestamp)value;
			
			out.writeLong(timestamp.getTime());
			out.writeVarInt(timestamp.getNanos());
		}else{
			out.writeLong(((java.util.Date)value).getTime());
		}
	}

	public Object readValue(ObjectEntry entry, BinaryBuffer in, DatabaseSession session, PathTree loadTree, int loadDepth){
		long value = in.readLong();
		// An existing value is reused so references to it stay valid; only without one is a new
		// instance created below.
		Date date = entry != null? (Date)entry.getValue() : null;

		if (date != null){
			if (date instanceof Timestamp){
				setTime(date, value);
				// Nanoseconds are read only when the type code is 15, matching skipValue.
				if (typeCode == 15 && date instanceof Timestamp){
					setNanos((Timestamp)date, in.readVarInt());
				}
			}else{
				setTime(date, value);
			}
		}else{
			switch (typeCode){
			case 12:
				return new _Date(value);
			case 14:
				return new _SqlTime(value);
			case 13:
				return new _SqlDate(value);
			case 15:
				_Timestamp timestamp = new _Timestamp(value);
				timestamp.setNanos(in.readVarInt());
				return timestamp;
			}
			throw Logger.newInternalException();
		}
		return date;
	}
	
	public void skipValue(BinaryBuffer in){
		in.skipLong();
		if (typeCode == 15){
			in.skipVarInt();
		}
	}

	public Object refresh(ObjectEntry entry, BinaryBuffer in){
		Date newValue = (Date)entry.getValue();
		
		if (newValue == null){
			// With no current value this falls back to a full read that builds a new instance,
			// using the entry's manager, no load tree and depth 1.
			return readValue(entry, in, entry.getManager(), null, 1);
		}
		setTime(newValue, in.readLong());
		if (newValue instanceof Timestamp){
			setNanos((Timestamp)newValue, in.readVarInt());
		}
		return newValue;
	}
	
	public void clearArray(Object array){
		// Resets the date in place to time 0, and a timestamp's nanoseconds to 0, rather than
		// creating a new value.
		setTime((Date)array, 0);
		if (array instanceof Timestamp){
			setNanos((Timestamp)array, 0);
		}
	}
	
	public IManaged toManaged(Object value){
		long time = ((Date)value).getTime();
		switch (typeCode){
		case 12:
			return new _Date(time);
		case 14:
			return new _SqlTime(time);
		case 13:
			return new _SqlDate(time);
		case 15:
			_Timestamp managed = new _Timestamp(time);
			// For type code 15 the value must be a Timestamp, since its nanoseconds are copied
			// through a cast.
			managed.setNanos(((Timestamp)value).getNanos());
			return managed;
		}
		throw Logger.newInternalException();
	}
	
	public Object convertFromObject(Object value){
		return ((Date)value).clone();
	}

	public void rollback(Object targetValue, Object sourceValue){
		setTime((Date)targetValue, ((Date)sourceValue).getTime());
		if (targetValue instanceof Timestamp){
			setNanos((Timestamp)targetValue, ((Timestamp)sourceValue).getNanos());
		}
	}
	
	// detaches a managed date from its owner so the change is not tracked
	private void setTime(Date date, long time){
		if (date instanceof IManaged){
			IManaged managed = (IManaged)date;
			ObjectEntry entry = managed.getOwner();
			managed.setOwner(null);
			date.setTime(time);
			// The same owner is put back afterwards, so the date stays attached once the update is
			// done.
			managed.setOwner(entry);
		}else{
			date.setTime(time);
		}
	}
	
	private void setNanos(Timestamp date, int nanos){
		if (date instanceof IManaged){
			IManaged managed = (IManaged)date;
			ObjectEntry entry = managed.getOwner();
			managed.setOwner(null);
			date.setNanos(nanos);
			managed.setOwner(entry);
		}else{
			date.setNanos(nanos);
		}
	}
	
	public void writeFieldData(BinaryBuffer in, FieldSink fields){
		long value = in.readLong();
		Date date;
		
		switch (typeCode){
		case 12:
			// Builds plain library date classes rather than the managed ones readValue creates.
			date = new Date(value);
			break;
		case 14:
			date = new Time(value);
			break;
		case 13:
			date = new java.sql.Date(value);
			break;
		case 15:
			Timestamp timestamp = new Timestamp(value);
			timestamp.setNanos(in.readVarInt());
			date = timestamp;
			break;
		default:
			throw Logger.newInternalException();
		}
		fields.writeDate(date, this);
	}

	public void addCompletions(String prefix, List completions, String casePattern){
		super.addCompletions(prefix, completions, casePattern);

		// Operators are offered only when there is no prefix to complete.
		if (prefix == null){
			addComparisonOperators(completions, casePattern);
			addArithmeticOperators(completions);
		}
	}
}
