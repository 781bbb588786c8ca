/*
 * Gson-mapped fields shared by server records: an id, created, updated and deleted audit stamps,
 * city, image path, description and an active flag. The full constructor sets every field. The
 * empty constructor leaves all strings null and active at 0. Only active, the city fields,
 * description and id have getters; the other fields are read or written only through serialization
 * or the constructor.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseRecord implements Serializable {
  @SerializedName("id")
  private String id;
  @SerializedName("created_at")
  private String createdAt;
  @SerializedName("created_by")
  private String createdBy;
  @SerializedName("updated_at")
  private String updatedAt;
  @SerializedName("updated_by")
  private String updatedBy;
  /**
   * The deleted flag is kept as a String, while active below is a plain int, so the two are
   * compared in different ways.
   */
  @SerializedName("deleted")
  private String deleted;
  @SerializedName("deleted_at")
  private String deletedAt;
  @SerializedName("deleted_by")
  private String deletedBy;
  @SerializedName("city_id")
  private String cityId;
  @SerializedName("city_name")
  private String cityName;
  @SerializedName("image_path")
  private String imagePath;
  @SerializedName("description")
  private String description;
  @SerializedName("active")
  private int active;

  /**
   * The arguments are assigned in the same order as the fields are declared, so callers must pass
   * the thirteen values in exactly that order.
   */
  public BaseRecord(String id, String createdAt, String createdBy, String updatedAt, String updatedBy, String deleted, String deletedAt, String deletedBy, String cityId, String cityName, String imagePath, String description, int active) {
    this.id = id;
    this.createdAt = createdAt;
    this.createdBy = createdBy;
    this.updatedAt = updatedAt;
    this.updatedBy = updatedBy;
    this.deleted = deleted;
    this.deletedAt = deletedAt;
    this.deletedBy = deletedBy;
    this.cityId = cityId;
    this.cityName = cityName;
    this.imagePath = imagePath;
    this.description = description;
    this.active = active;
  }

  public int getActive() {
    return active;
  }

  public String getCityId() {
    return cityId;
  }

  public String getCityName() {
    return cityName;
  }

  public String getDescription() {
    return description;
  }

  public String getId() {
    return id;
  }

  /**
   * Leaves every field at its Java default, which means null strings and active 0, until Gson or
   * another caller fills them.
   */
  public BaseRecord() {
  }

}
