/*
 * Holds one collection or map of each kind: array list, vector, linked list, hash set, tree set,
 * hash map, hashtable and tree map. Each starts empty, and each getter returns the field itself,
 * so changes made through it change this object.
 */
package com.fenvedex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A persistent class of the tests with collection and map fields.
 */
public class Bag {

	private List list = new ArrayList();
	private Vector vector = new Vector();
	private LinkedList linked = new LinkedList();
	private Set set = new HashSet();
	/**
	 * Keeps its elements in natural order, so adding t1 then t0 iterates as t0, t1.
	 */
	private TreeSet sorted = new TreeSet();
	private Map map = new HashMap();
	private Hashtable table = new Hashtable();
	private TreeMap sortedMap = new TreeMap();

	public List getList() {
		return list;
	}

	public Vector getVector() {
		return vector;
	}

	public LinkedList getLinked() {
		return linked;
	}

	public Set getSet() {
		return set;
	}

	public TreeSet getSorted() {
		return sorted;
	}

	public Map getMap() {
		return map;
	}

	public Hashtable getTable() {
		return table;
	}

	public TreeMap getSortedMap() {
		return sortedMap;
	}
}
