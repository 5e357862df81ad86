/*
 * Groups named rights and turns them into an XML group element, or answers whether any right in
 * the group carries a given name.
 */
package com.dorvetix.right;

import com.dorvetix.util.Util;

import java.util.ArrayList;

public class RightGroup {

  /**
   * Raw list expected to hold only Right objects; getXml and checkFunction cast each element to
   * Right.
   */
  public ArrayList alRight = new ArrayList();
  public String id = "";
  public String name = "";
  public String desc = "";

  public RightGroup() {
  }

  /**
   * Descriptions and contents are escaped through Util.htmlspecialchars while ids and names are
   * written as stored; each right's content sits on its own indented line between the right tags.
   */
  public String getXml() {
    Right tempRight = null;
    int iSize = this.alRight.size();
    String strContent = new StringBuffer().append("    <group id=\"").append(this.id).
        append("\" name=\"").append(this.name).append("\" desc=\"").
        append(Util.htmlspecialchars(this.desc, false, false)).append("\">\r\n").toString();
    for (int k = 0; k < iSize; k++) {
      tempRight = (Right) this.alRight.get(k);
      strContent = new StringBuffer(String.valueOf(strContent)).
          append("    <right id=\"").
          append(tempRight.id).append("\" name=\"").append(tempRight.name).
          append("\" desc=\"").
          append(Util.htmlspecialchars(tempRight.desc, false, false)).append("\">\r\n").
          toString();
      strContent = new StringBuffer(String.valueOf(strContent)).append(
          "        ").
          append(Util.htmlspecialchars(tempRight.content, false, false)).append("\r\n").
          toString();
      strContent = new StringBuffer(String.valueOf(strContent)).append(
          "    </right>\r\n").toString();
    }
    strContent = new StringBuffer(String.valueOf(strContent)).append(
        "    </group>\r\n").toString();
    return strContent;
  }

  /**
   * Exact, case-sensitive match on name; funcname must be non-null whenever the list has entries.
   */
  public boolean checkFunction(String funcname) {
    Right tempRight = null;
    int iSize = this.alRight.size();
    for (int k = 0; k < iSize; k++) {
      tempRight = (Right) this.alRight.get(k);
      if (funcname.equals(tempRight.name)) {
        return true;
      }

    }
    return false;
  }

}
