/*
 * Holds a tree of dotted field paths: each node maps a name to a child tree, with the shared LEAF
 * marking a path end. addPath splits at the first '.' or '#', mergeFrom unions another tree into
 * this one, and indexChildren builds the field-number array that getChild(int) reads, so it must
 * run before that lookup. Equality and hash use the child map.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PathTree{

	public static final PathTree LEAF = new PathTree();
	private Map children = new HashMap();
	/**
	 * -1 means not yet computed; a negative map hash is recomputed on every call.
	 */
	private int cachedHash = -1;

	private PathTree[] childrenByIndex;

	PathTree(){
	}

	PathTree(PathTree source){
		// The map is copied, but the child trees in it are shared with the source.
		if (source.children != null) children = new HashMap(source.children);
	}

	void addPath(String path){
		int start = 0;
		int last = path.length();

		while (start < last && path.charAt(start) != '.' && path.charAt(start) != '#'){
			start++;
		}
		if (start == last){
			addChildPath(path, null);
		}else if (path.charAt(start) == '.'){
			// For "a.b.c" this adds child "a" and passes "b.c" on to it.
			addChildPath(path.substring(0, start), path.substring(start + 1));
		}else{
			String name = path.substring(0, start);

			// a "#element" step refers to the collection elements themselves
			if (path.regionMatches(start, "#element", 0, 8)){
				// The step is dropped, so "items#element.name" is added as "items.name".
				addPath(new StringBuffer().append(name).append(path.substring(start + 8)).toString());
			}else{
				addChildPath(name, path.substring(start));
			}
		}
	}

	private void addChildPath(String name, String remainder){
		PathTree child = (PathTree)children.get(name);

		if (remainder != null && remainder.length() != 0){
			// A LEAF entry is replaced by a fresh node before descending, so the shared LEAF
			// itself is not changed here.
			if (child == null || child == LEAF){
				child = new PathTree();
				children.put(name, child);
			}
			child.addPath(remainder);
		}else if (child == null){
			children.put(name, LEAF);
		}
	}

	void mergeFrom(PathTree otherTree){
		Map otherChildren = otherTree.children;

		if (otherChildren != null){
			Iterator entries = otherChildren.entrySet().iterator();

			while (entries.hasNext()){
				Map.Entry entry = (Map.Entry)entries.next();
				String name = (String)entry.getKey();
				PathTree otherChild = (PathTree)entry.getValue();
				PathTree child = (PathTree)children.get(name);

				if (child == null || child == LEAF){
					// The other tree's child object itself goes into this map, not a copy.
					children.put(name, otherChild);
				}else{
					child.mergeFrom(otherChild);
				}
			}
		}
	}

	void indexChildren(ManagedClassMeta scheme){
		childrenByIndex = new PathTree[scheme.getFields().length];

		Iterator entries = children.entrySet().iterator();

		while (entries.hasNext()){
			Map.Entry entry = (Map.Entry)entries.next();
			String name = (String)entry.getKey();
			PathTree childTree = (PathTree)entry.getValue();
			int fieldId = scheme.getFieldNumber(name);

			// Names that are not fields of the scheme get no slot.
			if (fieldId >= 0){
				childrenByIndex[fieldId] = childTree;
			}
		}
	}

	PathTree getChild(String name){
		return (PathTree)children.get(name);
	}

	PathTree getChild(int number){
		return childrenByIndex[number];
	}

	public boolean equals(Object other){
		if (!(other instanceof PathTree)) return false;

		Map otherChildren = ((PathTree)other).children;

		if (children == null){
			return otherChildren == null;
		}else{
			return children.equals(otherChildren);
		}
	}

	public int hashCode(){
		if (cachedHash < 0){
			if (children == null){
				cachedHash = 1;
			}else{
				cachedHash = children.hashCode();
			}
		}
		return cachedHash;
	}

	public String toString(){
		if (children == null){
			return "<>";
		}else{
			return children.toString();
		}
	}
}
