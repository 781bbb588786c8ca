/*
 * Captures List<DiningTable> in a TypeToken subclass so Gson can see the generic type. It keeps
 * the service given to its constructor.
 */
package com.norrevik.fabipda.model.message;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.model.table.DiningTable;

import java.util.List;

class DmMessageLocalService$2 extends TypeToken<List<DiningTable>> {
   final DmMessageLocalService service;

   DmMessageLocalService$2(DmMessageLocalService service) {
      this.service = service;
   }
}
