/*
 * Holds one right's id, name, description and text content.
 */
package com.dorvetix.right;

public class Right {

  public String id = "";
  public String name = "";
  public String desc = "";
  public String content = "";

  public Right() {
  }
}
