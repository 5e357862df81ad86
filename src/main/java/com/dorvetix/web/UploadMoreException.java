/*
 * Checked exception that carries only a message string.
 */
package com.dorvetix.web;

public class UploadMoreException extends Exception { 
  public UploadMoreException (String str) {
    super(str);
  }
}
