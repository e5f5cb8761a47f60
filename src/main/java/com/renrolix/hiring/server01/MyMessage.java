package com.renrolix.hiring.server01;

/**
 * A chat message: a numeric type and a text. toString() gives the wire form "length:type:text",
 * with the length of the text, which AbstractMyClient.parseIncomingString reads back.
 */
public class MyMessage {
	private final int		type;
	private final String	text;
	
	public MyMessage(int type, String text) {
		this.type = type;
		this.text = text;
	}
	
	@Override
	public String toString() {
		return(text.length() + ":" + type + ":" + text);
	}
}
