/*
 * A package-private TypeToken whose type argument fixes List<String> for Gson, holding a
 * CustomizationTemplate reference alongside.
 */
package com.norrevik.fabipda.model.customization;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class StringListTypeToken extends TypeToken<List<String>> {

    final CustomizationTemplate template;

    StringListTypeToken(CustomizationTemplate template) {

        this.template = template;
    }
}
