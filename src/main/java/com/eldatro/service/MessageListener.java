package com.eldatro.service;

public interface MessageListener {
	
	public void Message(String str);
	
}
