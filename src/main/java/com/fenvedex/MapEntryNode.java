package com.fenvedex;

import java.util.Map;

/**
 * An entry of the map that the parent node holds. Its value is the key; child 0 is the key and
 * child 1 the value the map holds for it.
 */
final class MapEntryNode extends ContainerNode {

	MapEntryNode(Object key) {
		super(key, null);
	}

	public int getKind() {
		return ObjectNode.KIND_MAP;
	}

	public int getChildCount() {
		return 2;
	}

	private Map getMap() {
		return (Map) parent.getValue();
	}

	Object getValueAt(int index) {
		return index == 0 ? value : getMap().get(value);
	}

	String indexLabel(int index) {
		return index == 0 ? "[key] " : "[value] ";
	}

	/**
	 * Only the value can be deleted, which sets it to null; the key stays.
	 */
	boolean childHasValue(ObjectNode child, int index) {
		return index == 1 && child.hasValue(true);
	}

	/**
	 * A new key moves the value to it; a new value replaces the one held for the key.
	 */
	public void setChild(int index, Object item) {
		super.setChild(index, item);
		Map map = getMap();
		if (index == 0) {
			Object entryValue = map.remove(value);
			map.put(item, entryValue);
			value = item;
		} else {
			map.put(value, item);
		}
	}
}
