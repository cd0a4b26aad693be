/*
 * Serializes and restores the five collection kinds selected by typeCode 26 to 30. The stored form
 * is a compact element count, then for typeCode 30 a byte block holding the serialized comparator,
 * then the elements. writeValue produces this form, and readValue, skipValue, readField and
 * writeFieldData each consume it. When an existing IManaged collection is cleared or refilled, its
 * owner is detached for the operation and put back afterwards.
 */
package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Handles Collection attributes.
 */
public final class CollectionType extends AbstractComparableHandler {
	
	public CollectionType(ClassRegistry store, String name, int code) {
		super(store, name, code);
	}
	
	public boolean isReference() {
		return true;
	}

	public void writeValue(Object value, ObjectEntry parent, ObjectSerializer writer) {
		Collection collection = (Collection) value;
		writer.writeCompactInt(collection.size());
		switch (typeCode) {
			case 26 : // Vector
			case 27 : // ArrayList
			case 28 : // LinkedList
			case 29 : // HashSet
				// nothing to write
			break;
			case 30 : // TreeSet
				Comparator comparator = ((TreeSet)collection).comparator();
				// With a custom loader, createCollection puts this handler in place of a missing
				// comparator, so that default is written back as null.
				if (store.isCustomLoader() && comparator instanceof CollectionType)
					comparator = null;
				writer.writeBytes(ObjectDbInfo.serialize(comparator));
			break;
			default :
				throw Logger.newInternalException();
		}
		WriteContext context = writer.getCurrentField();
		Boolean dependent = context != null ? context.getDependent() : null;
		// For lists, elements that the writer replaces are set in place, so they keep their
		// positions.
		if (collection instanceof List) {
			ListIterator iterator = ((List)collection).listIterator();
			while (iterator.hasNext()) {
				Object next = writer.writeValue(iterator.next(), dependent);
				if (next != null)
					iterator.set(next);
			}
		} else {
			Iterator iterator = collection.iterator();
			List replaced = new ArrayList();
			while (iterator.hasNext()) {
				Object next = writer.writeValue(iterator.next(), dependent);
				if (next != null) {
					// element was replaced - remove it and add the replacement
					iterator.remove();
					replaced.add(next);
				}
			}
			// Replacements are added only after iteration ends, because during iteration only
			// iterator.remove() may change the collection.
			collection.addAll(replaced);
		}
	}

	public Object readValue(ObjectEntry entry, BinaryBuffer reader, DatabaseSession session, PathTree field, int context) {
		int size = reader.readCompactInt();
		Collection collection = entry != null ? (Collection) entry.getValue() : null;
		ObjectEntry owner = null;
		if (collection == null) {
			// no collection reference yet - create one
			collection = createCollection(reader, size, session);
		} else {
			// The owner is detached before clear() and the refill, and restored either in the
			// finally block or in the else branch below, whichever path runs.
			if (collection instanceof IManaged) {
				IManaged behavior = (IManaged) collection;
				owner = behavior.getOwner();
				behavior.setOwner(null);
			}
			collection.clear();
			if (typeCode == 30) {
				// ignore comparator - use previous one
				reader.skipBytes();
			}
		}
		if (size > 0) {
			try {
				// The collection stays pushed on the session while its elements are read and is
				// popped even if a read throws.
				session.pushObject(collection);
				for (int i = 0; i < size; i++) {
					// read element
					collection.add(session.readElement(reader, entry, -1, field, context));
				}
			} finally {
				session.popObject();
				if (owner != null) {
					// restore previous owner information
					IManaged behavior = (IManaged) collection;
					behavior.setOwner(owner);
				}
			}
		} else if (owner != null) {
			// restore previous owner information
			((IManaged) collection).setOwner(owner);
		}
		return collection;
	}

	public void skipValue(BinaryBuffer reader) {
		int size = reader.readCompactInt();
		if (typeCode == 30) {
			// skip comparator
			reader.skipBytes();
		}
		// Each element is skipped by reading it as a whole object through the store.
		for (int i = size; i-- > 0;)
			store.readObject(reader);
	}

	private Collection createCollection(BinaryBuffer reader, int size, DatabaseSession session) {
		switch (typeCode) {
			case 26 :
				return new _Vector(size + 1);
			case 27 :
				return new _ArrayList(size + 1);
			case 28 :
				return new _LinkedList();
			case 29 :
				// For example, 10 elements give an initial capacity of 20 with load factor 0.5.
				return new _HashSet(size * 2, 0.5F);
			case 30 :
				Comparator comparator;
				try {
					comparator = (Comparator) ObjectDbInfo.deserialize(reader.readBytes());
				} catch (Exception e) {
					// comparator could not be restored - leave null
					comparator = null;
				}
				// A comparator that was null or failed to deserialize is replaced by this handler
				// only when the store uses a custom loader.
				if (store.isCustomLoader() && comparator == null)
					comparator = this; // default comparator
				return new _TreeSet(comparator);
			default :
				throw Logger.newInternalException();
		}
	}
	
	/**
	 * Uses the same owner detach and restore as readValue, so the clear runs with no owner set.
	 */
	public void clearCollection(Object value) {
		Collection collection = (Collection) value;
		if (collection instanceof IManaged) {
			IManaged behavior = (IManaged) collection;
			ObjectEntry owner = behavior.getOwner();
			behavior.setOwner(null);
			collection.clear();
			behavior.setOwner(owner);
		} else {
			collection.clear();
		}
	}
	
	public IManaged toManaged(Object value) {
		Collection collection = (Collection)value;
		IManaged behavior;
		switch (typeCode) {
			case 26 :
				behavior = new _Vector(collection);
			break;
			case 27 :
				behavior = new _ArrayList(collection);
			break;
			case 28 :
				behavior = new _LinkedList(collection);
			break;
			case 29 :
				behavior = new _HashSet(collection);
			break;
			case 30 :
				behavior = new _TreeSet((SortedSet)collection);
			break;
			default :
				throw Logger.newInternalException();
		}
		return behavior;
	}

	/**
	 * Returns the array snapshot that rollback later receives as value.
	 */
	public Object convertFromObject(Object value) {
		return ((Collection)value).toArray();
	}

	public void rollback(Object backup, Object value) {
		// backup is the live collection to refill; value must be the Object[] from
		// convertFromObject, since restoreFromArray casts it.
		if (backup instanceof IManaged) {
			IManaged behavior = (IManaged) backup;
			ObjectEntry owner = behavior.getOwner();
			behavior.setOwner(null);
			restoreFromArray((Collection) backup, value);
			behavior.setOwner(owner);
		} else {
			restoreFromArray((Collection) backup, value);
		}
	}		

	private void restoreFromArray(Collection collection, Object array) {
		// clear current collection
		collection.clear();
		// restore content from array 
		collection.addAll(Arrays.asList((Object[])array));
	}
	
	public void readField(long childId, BinaryBuffer reader, boolean backRef, EventSink context) throws IOException {
		int size = reader.readCompactInt();
		if (typeCode == 30) 
			reader.skip(reader.readCompactInt()); // skip comparator
		// Only the count and the comparator are read here; store.readRepeated consumes all size
		// elements.
		store.readRepeated(childId, reader, size, context);
	}

	public void writeFieldData(BinaryBuffer reader, FieldSink sink) {
		int size = reader.readCompactInt();
		if (typeCode == 30) 
			reader.skip(reader.readCompactInt()); // skip comparator
		// Each element is reported between startIndex and endIndex with its position, all inside
		// one startSequence/endSequence pair.
		sink.startSequence(this);
		for (int i = 0; i < size; i++) {
			sink.startIndex(i);
			store.readFields(reader, sink, null);
			sink.endIndex(i);
		}
		sink.endSequence(this);
	}
}
