/*
 * Converts enum sets to lists of constants or of names and back again, and every method maps null
 * to null.
 */
package net.alribex.service.api;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Utility class to convert from {@link EnumSet} to {@link List}
 */
public class EnumSetUtil {

	private EnumSetUtil() {
	}

	public static <T extends Enum<T>> List<T> toList(EnumSet<T> enumSet) {
		return enumSet != null ? new ArrayList<T>(enumSet) : null;
	}

	public static <T extends Enum<T>> EnumSet<T> fromList(List<T> list, Class<T> eClass) {
		// EnumSet.copyOf throws on an empty list because it cannot learn the enum type, so noneOf
		// uses eClass to build the empty set.
		if (list == null)
			return null;
		else
			return list.size() > 0 ? EnumSet.copyOf(list) : EnumSet.noneOf(eClass);
	}

	public static <T extends Enum<T>> List<String> toNameList(EnumSet<T> enumSet) {
		if (enumSet == null)
			return null;
		List<String> list = new ArrayList<String>(enumSet.size());
		for (T e : enumSet)
			list.add(e.name());
		return list;
	}

	public static <T extends Enum<T>> EnumSet<T> fromNameList(List<String> nameList, Class<T> eClass) {
		if (nameList == null)
			return null;
		if (nameList.size() == 0)
			return EnumSet.noneOf(eClass);
		List<T> list = new ArrayList<T>(nameList.size());
		// Each name must match a constant exactly, or Enum.valueOf throws
		// IllegalArgumentException. Duplicate names collapse, so ["A","A"] gives a set with one
		// element.
		for (String name : nameList)
			list.add(Enum.valueOf(eClass, name));
		return EnumSet.copyOf(list);
	}
}
