/*
 * Captures the type List<SectionArea> so Gson can parse JSON arrays into it.
 */
package com.norrevik.fabipda.model.table;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class DmSectionArea$1 extends TypeToken<List<SectionArea>> {
  DmSectionArea$1()
  {
  }
}
