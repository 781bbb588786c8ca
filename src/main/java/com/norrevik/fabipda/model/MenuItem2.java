/*
 * Simple menu entry with a title, an optional icon drawable, an int id and an arbitrary tag
 * object.
 */
package com.norrevik.fabipda.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MenuItem2 {

  private CharSequence title;
  private Drawable icon;
  private int id;
  private Object tag;

  public MenuItem2(Resources resources, CharSequence title, int icon, Object tag, int id) {
    this.title = title;
    // An icon id of -1 means no icon, so the drawable stays null. Any other value is loaded at
    // once from the given resources.
    this.icon = icon != -1 ? resources.getDrawable(icon) : null;
    this.id = id;
    this.tag = tag;
  }

  public int getId() {
    return id;
  }

  public Drawable getIcon() {
    return icon;
  }

  public Object getTag() {
    return tag;
  }

  public CharSequence getTitle() {
    return title;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public void setTitle(CharSequence title) {
    this.title = title;
  }

  /**
   * Leaves title, icon and tag null and id 0, so the fields must be set through the setters.
   */
  public MenuItem2() {
  }

}
