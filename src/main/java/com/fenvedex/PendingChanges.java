/*
 * Collects pending puts and removes of named keys in arrays searched linearly, until applyTo
 * writes them into a string-keyed index, removes first and then puts. The empty flag, set by any
 * add and reset only by clear, lets clear, getPut and applyTo skip work. writeState and readState
 * carry the same data in the same order, and mergeKeys overlays the pending changes on a key list.
 */
package com.fenvedex;

import java.util.Arrays;
import java.util.TreeSet;

public class PendingChanges{
	
	private int putCount;
	private String[] putKeys = new String[2];
	private ObjectIdentity[] putValues = new ObjectIdentity[2];
	private int removeCount;
	private String[] removeKeys = new String[2];
	private boolean empty = true;

	public void clear(){
		if (empty){
			return;
		}
		
		empty = true;
		// Only the identity references are nulled; the key strings are left in place and
		// overwritten by later adds.
		Arrays.fill(putValues, 0, putCount, null);
		putCount = removeCount = 0;
	}
	
	public boolean isEmpty(){
		return empty;
	}
	
	public void addPut(String key, ObjectIdentity value){
		empty = false;
		
		int size = putCount++;
		
		// Keys and values grow together so the two arrays keep the same length; the third put into
		// the initial size-2 arrays triggers it.
		if (size >= putValues.length){
			putKeys = ArrayUtils.growStringArray(putKeys);
			putValues = ArrayUtils.growReferenceArray(putValues);
		}
		putKeys[size] = key;
		putValues[size] = value;
	}
	
	public boolean removePut(String key){
		int i = indexOf(putKeys, putCount, key);
		
		if (i >= 0){
			// The last entry fills the gap, so insertion order is not kept.
			int lastIndex = --putCount;
			
			if (i != lastIndex){
				putKeys[i] = putKeys[lastIndex];
				putValues[i] = putValues[lastIndex];
				putValues[lastIndex] = null;
			}
			return true;
		}
		return false;
	}
	
	public boolean hasPut(String key){
		return indexOf(putKeys, putCount, key) >= 0;
	}
	
	public void addRemove(String key){
		empty = false;
		
		int size = removeCount++;
		
		if (size >= removeKeys.length){
			removeKeys = ArrayUtils.growStringArray(removeKeys);
		}
		removeKeys[size] = key;
	}
	
	public boolean cancelRemove(String key){
		int i = indexOf(removeKeys, removeCount, key);
		
		if (i >= 0){
			int lastIndex = --removeCount;
			
			if (i != lastIndex){
				removeKeys[i] = removeKeys[lastIndex];
			}
			return true;
		}
		return false;
	}
	
	public boolean hasRemove(String key){
		return indexOf(removeKeys, removeCount, key) >= 0;
	}
	
	public ObjectIdentity getPut(String key){
		if (!empty){
			int i = indexOf(putKeys, putCount, key);
			
			if (i >= 0){
				return putValues[i];
			}
		}
		return null;
	}	
	
	private static int indexOf(String[] keys, int size, String key){
		// Searches from the end, so with duplicate keys the one at the highest index is found.
		while (size-- > 0){
			if (key.equals(keys[size])){
				return size;
			}
		}
		return -1;
	}
	
	public void applyTo(DataStore store, BTreeIndex map, CommandBuffer commands){
		if (empty){
			return;
		}
		ObjectIdValue valueHolder = (ObjectIdValue)map.getValueHolder();
		StringValue keyHolder = (StringValue)map.getKeyHolder();
		String[] removals = removeKeys;
		
		for (int i = removeCount; i-- > 0;){
			keyHolder.set(removals[i]);
			map.remove(keyHolder, null);
		}
		String[] keys = putKeys;
		ObjectIdentity[] values = putValues;
		
		for (int i = putCount; i-- > 0;){
			keyHolder.set(keys[i]);
			
			ObjectIdentity value = values[i];
			
			// objects without a permanent id are resolved through their temporary index
			if (value.getObjectId() <= 0){
				value = commands.getObjectAt(value.getState());
			}
			valueHolder.set(value);
			map.insert(keyHolder, valueHolder);
		}
		// The store receives the put count and the identities as added, not the resolved ones.
		store.addRootsToGc(putCount, values);
	}

	public void writeState(BinaryBuffer out){
		out.writeBoolean(empty);
		if (!empty){
			int size = putCount;
			out.writeVarInt(size);
			out.writeStrings(putKeys, size);
			out.writeObjects(putValues, size);
			out.writeVarInt(removeCount);
			out.writeStrings(removeKeys, removeCount);
		}
	}

	public void readState(BinaryBuffer in){
		empty = in.readBoolean();
		if (!empty){
			int size = putCount = in.readVarInt();
			putKeys = in.readStrings(putKeys, size);
			putValues = in.readObjects(putValues, size);
			size = removeCount = in.readVarInt();
			removeKeys = in.readStrings(removeKeys, size);
		}
	}
	
	public String[] mergeKeys(String[] labels){
		if (empty){
			return labels;
		}
		// The sorted set takes removals first and then puts, so a key both removed and put stays;
		// e.g. labels b and a, with a removed and c put, give b, c.
		TreeSet mapped = new TreeSet(Arrays.asList(labels));
		
		for (int i = removeCount; i-- > 0;){
			mapped.remove(removeKeys[i]);
		}
		for (int i = putCount; i-- > 0;){
			mapped.add(putKeys[i]);
		}
		return (String[])mapped.toArray(new String[labels.length]);
	}
}
