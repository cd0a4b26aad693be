/*
 * Builds arrays twice as long as a given one, with the same element type, and passes the old and
 * new arrays to ObjectDbInfo.arraycopy for the first length positions. growArray handles any array
 * type through reflection, while the other methods are typed forms of the same step.
 */
package com.fenvedex;

import java.lang.reflect.Array;

/**
 * Easy growing array manipulation.
 */
public final class ArrayUtils {
	
	/**
	 * Returns a copy of the array with doubled length.
	 */
	public static Object growArray(Object array)
	{
		// Array.getLength throws IllegalArgumentException for a non-array, and taking the runtime
		// component type keeps primitive arrays primitive, so an int[] yields an int[].
		int length = Array.getLength(array);
		Object array2 = Array.newInstance(array.getClass().getComponentType(),
										  (length * 2));
		ObjectDbInfo.arraycopy(array, 0, array2, 0, length);
		return array2;
	}

	public static int[] growIntArray(int[] array)
	{
		// An empty array stays empty, because 0 * 2 is 0.
		int[] array2 = new int[array.length * 2];
		ObjectDbInfo.arraycopy(array, 0, array2, 0, array.length);
		return array2;
	}

	public static long[] growLongArray(long[] array)
	{
		long[] array2 = new long[array.length * 2];
		ObjectDbInfo.arraycopy(array, 0, array2, 0, array.length);
		return array2;
	}

	public static ObjectIdentity[] growReferenceArray(ObjectIdentity[] array)
	{
		ObjectIdentity[] array2 = new ObjectIdentity[array.length * 2];
		ObjectDbInfo.arraycopy(array, 0, array2, 0, array.length);
		return array2;
	}

	public static String[] growStringArray(String[] array)
	{
		String[] array2 = new String[array.length * 2];
		ObjectDbInfo.arraycopy(array, 0, array2, 0, array.length);
		return array2;
	}
	
}
