/*
 * Holds a named section area with its area id and display index, mapped from JSON by Gson.
 * DmSectionArea$1 supplies the list type for reading several at once.
 */
package com.norrevik.fabipda.model.table;

import com.google.gson.annotations.SerializedName;

public class SectionArea {
  @SerializedName("area_id")
  private String areaId;

  @SerializedName("index")
  private int index;

  @SerializedName("name")
  private String name;

  public SectionArea(String name, String areaId) {
    this.name = name;
    this.areaId = areaId;
  }

  public SectionArea() {
  }

  /**
   * Turns a null id into "" and writes that back, so the field itself is non-null after the first
   * read.
   */
  public String getAreaId()
  {
    String str = this.areaId;
    if (str == null) {
      str = "";
    }
    this.areaId = str;
    return str;
  }

  public int getIndex() {
    return this.index;
  }

  public String getName() {
    return this.name;
  }

  public void setAreaId(String areaId) {
    this.areaId = areaId;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The label says DmSectionArea and leaves out areaId, so two areas differing only by id print
   * the same.
   */
  public String toString() {
    return "DmSectionArea{index=" + this.index + ", name='" + this.name + '\'' + '}';
  }
}
