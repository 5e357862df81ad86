/*
 * auth takes a username, password and domain and returns a UserInfo. The other methods create,
 * update and save a UserInfo, and log a message with a start time and account name.
 */
package com.dorvetix.web;

public interface Auth {
    public UserInfo auth(String username, String passwd, String domain);

    public UserInfo createUserInfo(String username, String domain);

    public void update(UserInfo ui);

    public void saveMailbox(UserInfo ui);

    public void log(String message, long startmillis, String accountName);
}
