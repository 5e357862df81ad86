package com.dorvetix.util;

/**
 * A stored SMS text of a user, picked by id when a mail is sent to a mobile.
 */
public class MessagePhrase
{
	public String id = "";
	public String topic = "";
	public String content = "";
}
