package com.eldatro.util;

/**
 * 文本中的一个表情符号：起止下标（均含）和它在 ChatEmotion 表中的位置
 */
public class Str2Emo {
	private int start;
	private int end;
	private int position;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
