package com.eldatro.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 拼音搜索：生成排序键（sort_key），判断输入是否为拼音，按拼音全拼或首字母匹配排序键
 * 
 * 排序键与系统通讯录的 sort_key 格式相同：每个汉字写成“拼音 汉字”，各段以空格分开，
 * 例如“张三”为“ZHANG 张 SAN 三”，非汉字部分原样保留，例如“Tom”为“Tom”。
 */
public class PinyinSearch {

	private static Transliterator transliterator;

	private static synchronized Transliterator getTransliterator() {
		if (transliterator == null) {
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		return transliterator;
	}

	/**
	 * 汉字转拼音排序键，null 得到空串
	 */
	public String getPingYin(String src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (isCn(c)) {
				if (word.length() > 0) {
					append(sb, word.toString());
					word.setLength(0);
				}
				String py = getTransliterator().transliterate(String.valueOf(c)).trim();
				append(sb, py.toUpperCase(Locale.US));
				append(sb, String.valueOf(c));
			} else if (c == ' ') {
				if (word.length() > 0) {
					append(sb, word.toString());
					word.setLength(0);
				}
			} else {
				word.append(c);
			}
		}
		if (word.length() > 0) {
			append(sb, word.toString());
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String s) {
		if (s.length() == 0) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(s);
	}

	/**
	 * 输入是否只含字母（可带空格），即可当作拼音搜索
	 */
	public boolean isPinYin(String str) {
		return str != null && str.trim().length() > 0 && str.matches("[A-Za-z ]+");
	}

	/**
	 * 是否含有汉字
	 */
	public boolean containCn(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (isCn(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 拼音匹配：输入依次取排序键中连续各字拼音的开头（至少首字母），可从任一字开始，
	 * 例如“ZHANG 张 SAN 三”可由 zs、zhangs、zhangsan、san 匹配，不分大小写
	 */
	public boolean pyMatches(String sortKey, String input) {
		if (sortKey == null || input == null || input.length() == 0) {
			return false;
		}
		List<String> words = new ArrayList<String>();
		for (String w : sortKey.trim().split("\\s+")) {
			if (w.length() > 0 && !containCn(w)) {
				words.add(w.toLowerCase(Locale.US));
			}
		}
		String in = input.toLowerCase(Locale.US);
		for (int start = 0; start < words.size(); start++) {
			if (match(words, start, in, 0)) {
				return true;
			}
		}
		return false;
	}

	private boolean match(List<String> words, int wi, String in, int ii) {
		if (ii == in.length()) {
			return true;
		}
		if (wi == words.size()) {
			return false;
		}
		String w = words.get(wi);
		for (int k = Math.min(w.length(), in.length() - ii); k >= 1; k--) {
			if (in.regionMatches(ii, w, 0, k) && match(words, wi + 1, in, ii + k)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isCn(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}
}
