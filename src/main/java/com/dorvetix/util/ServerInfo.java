package com.dorvetix.util;

/**
 * Facts about the running webmail server. MailMain keeps one instance made with the default
 * constructor; nothing reads from it yet, so it holds no members.
 */
public class ServerInfo
{
}
