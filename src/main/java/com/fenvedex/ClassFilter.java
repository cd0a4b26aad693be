package com.fenvedex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class allows matching names of packages and classes.
 * A class filter can hold two types of specifications:
 * <ul><li><b>Classes</b>: Fully qualified class names, kept as
 *	internal names (dots are substituted with /) with a .class suffix.
 *	Wildcards are not supported.</li>
 * <li><b>Packages</b>: Fully qualified java package names
 * 	followed by ".*", kept with dots substituted with /.</li></ul> 
 */
public final class ClassFilter {

	/**
	 * The scanners remove found names from classes; classNames keeps every class for matches().
	 */
	private ArrayList/*<String>*/ packages = new ArrayList(4);
	private ArrayList/*<String>*/ classes = new ArrayList(4);
	private HashSet/*<String>*/ classNames = new HashSet(11, 0.5f);
	
	public ClassFilter() {
	}
	
	public ClassFilter(String classSpec) {
		// Specs may be separated by commas, semicolons or spaces.
		StringTokenizer tokenizer = new StringTokenizer(classSpec, ",; ");
		while(tokenizer.hasMoreTokens()) {
			if (!add(tokenizer.nextToken())) {
				throw new IllegalArgumentException("Bad class specification (" + classSpec + ")");
			}
		}
	}
	
	/**
	 * Add a filtering item to this filter.
	 * 
	 * @param spec Fully qualified java package name (ending with ".*")
	 * 		or fully qualified java class name.
	 * @return false if the name is not valid name filter 
	 * 		specification (a package or a class).
	 */
	public boolean add(String spec) {
		// For example, "demo.app.*" is stored as package "demo/app", and "demo.app.User" as class
		// "demo/app/User.class".
		if (spec.endsWith(".*")) {
			spec = spec.substring(0, spec.length() - 2);
			if (!isValidName(spec)) {
				return false;
			}
			spec = spec.replace('.', '/');
			packages.add(spec);
		} else if (isValidName(spec)) {
			spec = spec.replace('.', '/') + ".class";
			classes.add(spec);
			classNames.add(spec);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Every dot-separated part must be a non-empty identifier, so leading, trailing or doubled
	 * dots are rejected. Keywords are not rejected.
	 */
	private static boolean isValidName(String javaName) {
		int pos = javaName.indexOf('.');
		if (pos < 0) {
			return isJavaIdentifier(javaName);
		} else {
			// Get an identifier separated with dots
			return isJavaIdentifier(javaName.substring(0, pos)) &&
				isValidName(javaName.substring(pos + 1));
		}
	}
	
	private static boolean isJavaIdentifier(String id) {
		int len = id.length();
		if (len == 0) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(id.charAt(0))) {
			return false;
		}
		for (int i = 1; i < len; i++) {
			if (!Character.isJavaIdentifierPart(id.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	boolean isEmpty() {
		return packages.isEmpty() && classes.isEmpty();
	}
	
	/**
	 * Matches an exact class or a class directly in a listed package; subpackages are not matched.
	 * Names without '/' can only match as exact classes.
	 */
	boolean matches(String className) {
		if (classNames.contains(className)) {
			return true;
		}
		int pos = className.lastIndexOf('/');
		if (pos < 0) {
			return false;
		}
		String packageName = className.substring(0, pos);
		return packages.contains(packageName);
	}
	
	List/*<String>*/ getPackages() {
		return packages;
	}
	
	/**
	 * This is the live list; scanners remove found classes from it.
	 */
	List/*<String>*/ getClasses() {
		return classes;
	}
}
