/*
 * Loads a permission set from a configuration file: allowed user addresses, standalone rights, and
 * groups of rights. init fills the three lists, checkUser and checkFunction query them, and save
 * writes them back as XML to the file name remembered by init, so init must run before save. Group
 * XML comes from RightGroup.getXml, so both must keep the same element layout for a saved file to
 * load again.
 */
package com.dorvetix.right;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class RigthSet {

  /**
   * Full user addresses in user@domain form, compared exactly by checkUser.
   */
  public ArrayList alUser = new ArrayList();
  public ArrayList alGroup = new ArrayList();
  /**
   * Set by init and reused by save as the output path.
   */
  public String RightFileName = "";
  public ArrayList alRight = new ArrayList();

  public RigthSet() {

  }

  public boolean checkUser(String domain, String user) {
    String strUser = null;
    String strAddr = "";
    if (user != null) {
      strAddr = new StringBuffer(String.valueOf(strAddr)).append(user).
          toString();
    }

    if (domain != null) {
      strAddr = new StringBuffer(String.valueOf(strAddr)).append("@").append(
          domain).toString();
    }

    int iSize = this.alUser.size();
    for (int k = 0; k < iSize; k++) {
      strUser = (String) this.alUser.get(k);
      if (strAddr.equals(strUser)) {
        return true;
      }

    }
    return false;
  }

  /**
   * Top-level rights are searched first, then every group in list order; the first name match ends
   * the search.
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
    RightGroup tempGroup = null;
    iSize = this.alGroup.size();
    for (int k = 0; k < iSize; k++) {
      tempGroup = (RightGroup) this.alGroup.get(k);
      if (tempGroup.checkFunction(funcname)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Entries are appended, not replaced, so calling init twice on one instance loads everything
   * twice. When Open returns 1 the method stops with all lists left as they were.
   */
  public void init(String filename) {
    this.RightFileName = new String(filename);
    ConfParam tempCF = new ConfParam();
    if (tempCF.Open(filename) == 1) {
      return;
    }

    Vector vParam = tempCF.GetParamVt("rightset.user");
    Enumeration enumParam = vParam.elements();
    Param tempParam = null;
    String strTemp = "";
    Param subParam = null;
    Param subsubParam = null;
    while (enumParam.hasMoreElements()) {
      tempParam = (Param) enumParam.nextElement();
      // Null or empty user values are skipped.
      if (tempParam.ParamValue != null && !tempParam.ParamValue.equals("")) {
        this.alUser.add(tempParam.ParamValue);
      }
    }
    Right tempRight = null;
    vParam = tempCF.GetParamVt("rightset.right");
    enumParam = vParam.elements();
    while (enumParam.hasMoreElements()) {
      tempParam = (Param) enumParam.nextElement();
      tempRight = new Right();
      // A missing attribute leaves the field at its empty default.
      strTemp = tempParam.getAttribte("id");
      if (strTemp != null) {
        tempRight.id = strTemp;
      }
      strTemp = tempParam.getAttribte("name");
      if (strTemp != null) {
        tempRight.name = strTemp;
      }
      strTemp = tempParam.getAttribte("desc");
      if (strTemp != null) {
        tempRight.desc = strTemp;
      }
      if (tempParam.ParamValue != null) {
        tempRight.content = tempParam.ParamValue;
      }

      this.alRight.add(tempRight);
    }

    RightGroup group = null;
    vParam = tempCF.GetParamVt("rightset.group");
    enumParam = vParam.elements();
    while (enumParam.hasMoreElements()) {
      tempParam = (Param) enumParam.nextElement();
      group = new RightGroup();
      strTemp = tempParam.getAttribte("id");
      if (strTemp != null) {
        group.id = strTemp;
      }
      strTemp = tempParam.getAttribte("name");
      if (strTemp != null) {
        group.name = strTemp;
      }
      strTemp = tempParam.getAttribte("desc");
      if (strTemp != null) {
        group.desc = strTemp;
      }
      // Only child elements named right become rights of the group; other children are ignored.
      int iSize = tempParam.alSubParam.size();
      for (int k = 0; k < iSize; k++) {
        subParam = (Param) tempParam.alSubParam.get(k);
        if (subParam.ElementName.equals("right")) {
          tempRight = new Right();
          strTemp = subParam.getAttribte("id");
          if (strTemp != null) {
            tempRight.id = strTemp;
          }
          strTemp = subParam.getAttribte("name");
          if (strTemp != null) {
            tempRight.name = strTemp;
          }
          strTemp = subParam.getAttribte("desc");
          if (strTemp != null) {
            tempRight.desc = strTemp;
          }
          if (subParam.ParamValue != null) {
            tempRight.content = subParam.ParamValue;
          }

          group.alRight.add(tempRight);
        }
      }
      this.alGroup.add(group);
    }
    return;
  }

  /**
   * Deletes and recreates the file, then writes the whole document in one pass; any exception is
   * printed and otherwise swallowed, so callers get no signal of failure.
   */
  public void save() {
    try {
      File f = new File(RightFileName);
      f.delete();
      f.createNewFile();
      RandomAccessFile raf = new RandomAccessFile(RightFileName, "rw");
      StringBuffer sbContent = new StringBuffer();
      // The declared encoding and the byte encoding at the write both use
      // SysConts.New_FileCharSet, so the file's bytes match its header.
      sbContent = sbContent.append(new StringBuffer("<?xml encoding=\"").append(
          SysConts.New_FileCharSet).append("\"?>\r\n").toString());
      sbContent = sbContent.append("<rightset>\r\n");
      String strTemp = null;
      int iSize = this.alUser.size();
      for (int k = 0; k < iSize; k++) {
        strTemp = (String) this.alUser.get(k);
        // User entries are written without escaping.
        sbContent = sbContent.append(new StringBuffer("    <user>").append(
            strTemp).append("</user>\r\n").toString());
      }
      Right tempRight = null;
      iSize = this.alRight.size();
      for (int k = 0; k < iSize; k++) {
        tempRight = (Right) this.alRight.get(k);
        sbContent = sbContent.append(
            new StringBuffer("    <right id=\"").append(tempRight.id).append(
            "\" name=\"").append(tempRight.name).append("\" desc=\"").append(
            Util.htmlspecialchars(tempRight.desc, false, false)).append("\">\r\n").
            toString());
        sbContent = sbContent.append(new StringBuffer("        ").append(Util.
            htmlspecialchars(tempRight.content, false, false)).append("\r\n").toString());
        sbContent = sbContent.append("    </right>\r\n");
      }
      RightGroup tempGroup = null;
      iSize = this.alGroup.size();
      for (int k = 0; k < iSize; k++) {
        tempGroup = (RightGroup) this.alGroup.get(k);
        // Each group contributes its own group element with nested rights.
        sbContent = sbContent.append(tempGroup.getXml());

      }

      sbContent = sbContent.append("</rightset>");
      // The buffer is written once and the file closed only after a successful write.
      raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
      raf.close();
    } catch (Exception ioe) {
      ioe.printStackTrace();
    }
    return;
  }

}
