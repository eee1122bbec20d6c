package me.papa.model;

import java.io.Serializable;

public class ImageFolder implements Serializable {

  private static final long serialVersionUID = 540363830626508712L;

  private int count;

  private String dir;
  
  private String name;

  private String firstImagePath;
  
  private boolean allPhoto;

  public ImageFolder() {
  }

  /**
   * Use true for the folder entry that stands for every photo.
   */
  public ImageFolder(boolean allPhoto) {
    this.allPhoto = allPhoto;
  }

  /**
   * @return the count
   */
  public int getCount() {
    return count;
  }

  /**
   * @return the dir
   */
  public String getDir() {
    return dir;
  }

  /**
   * @return the firstImagePath
   */
  public String getFirstImagePath() {
    return firstImagePath;
  }

  public String getName(){
    return name;
  }

  public boolean isAllPhoto() {
    return allPhoto;
  }

  /**
   * @param allPhoto the allPhoto to set
   */
  public void setAllPhoto(boolean allPhoto) {
    this.allPhoto = allPhoto;
  }

  /**
   * @param count the count to set
   */
  public void setCount(int count) {
    this.count = count;
  }

  /**
   * @param dir the dir to set
   */
  public void setDir(String dir) {
    // Also derives name from the text after the last slash. For example, "/sdcard/DCIM" gives
    // "DCIM", a path with no slash gives the whole string, and a trailing slash gives "". A null
    // dir throws NullPointerException.
    this.dir = dir;
    int lastIndexOf = this.dir.lastIndexOf("/");
    if(lastIndexOf < this.dir.length()){
      this.name = this.dir.substring(lastIndexOf+1);
    }else{
      this.name = this.dir.substring(lastIndexOf);
    }
  }

  /**
   * @param firstImagePath the firstImagePath to set
   */
  public void setFirstImagePath(String firstImagePath) {
    this.firstImagePath = firstImagePath;
  }
}
