package com.miterix.books.utils;

import java.util.Comparator;

/**
 * 按 sortLetters 排序人员：字母 A-Z 在前，"@"、"#" 等非字母的放在最后。
 */
public class PinyinComparator implements Comparator<PeopleModel> {

	public int compare(PeopleModel o1, PeopleModel o2) {
		// Only sortLetters are compared; no other PeopleModel field breaks ties.
		return BookComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
	}
}
