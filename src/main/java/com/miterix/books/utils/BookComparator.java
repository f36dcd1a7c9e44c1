/*
 * Orders BookModel entries by sortLetters, uppercase single letters first and every other key
 * after them.
 */
package com.miterix.books.utils;

import java.util.Comparator;

/**
 * 按 sortLetters 排序书籍：字母 A-Z 在前，"@"、"#" 等非字母的放在最后。
 */
public class BookComparator implements Comparator<BookModel> {

	public int compare(BookModel o1, BookModel o2) {
		return compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}

	/**
	 * 字母组在前、其他（"@"、"#"）在后；同组内按字符顺序。
	 */
	static int compareLetters(String s1, String s2) {
		// Null is treated as "#", so a null key ties with "#" and sorts in the non-letter group.
		if (s1 == null) {
			s1 = "#";
		}
		if (s2 == null) {
			s2 = "#";
		}
		// Only a single uppercase letter matches: "B" beats "#" with -1, while "AB" or "b" fall
		// into the non-letter group and are ordered by compareTo, e.g. "#" before "@".
		boolean letter1 = s1.matches("[A-Z]");
		boolean letter2 = s2.matches("[A-Z]");
		if (letter1 && !letter2) {
			return -1;
		} else if (!letter1 && letter2) {
			return 1;
		} else {
			return s1.compareTo(s2);
		}
	}
}
