package com.dorvetix.web;

import java.io.File;

class UploadedFile {
  private String dir;
  private String filename;
  private String type;//content type
  private String orgfilename;
  
  UploadedFile(String dir, String filename, String type, String orgfilename) {
    this.dir = dir;
    this.filename = filename;
    this.type = type;
    this.orgfilename = orgfilename;
  }
  
  /**
   * Returns the content type.
   */
  public String getContentType() {
    return type;
  }
  
  /**
   * Returns the filesystem name, like a temp file name.
   */
  public String getFilesystemName() {
    return filename;
  }
  
  /**
   * Returns the original full name.
   */
  public String getOrgFileFullPathName() {
    return orgfilename;
  }
  
  
  /**
   * <p>Get the filesystem information related to this uploaded file.
   * The <code>File</code> object works unintelligently; if the file
   * does not exist no attempt is made to determine this.
   * @return The <code>File</code> for this file, or null if the
   * directory or file name is unknown.
   */
  public File getFile() {
    if (dir == null || filename == null)
      return null;
    else
      return new File(dir + File.separator + filename);
  }
  
}
