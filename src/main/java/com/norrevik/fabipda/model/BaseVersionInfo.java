/*
 * Base for version payloads that holds one Is_Active flag, which defaults to 0 and has no accessor
 * in this class.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseVersionInfo implements Serializable {
    @SerializedName("Is_Active")
    private int activeFlag = 0;

}
