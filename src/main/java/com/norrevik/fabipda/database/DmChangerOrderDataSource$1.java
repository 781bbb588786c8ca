/*
 * Captures the generic type HashMap<String, DmSaleDetail> as a Gson TypeToken so that Gson can
 * build a map of that type, and keeps a reference to a ChangerOrderDataSource.
 */
package com.norrevik.fabipda.database;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.HashMap;

class DmChangerOrderDataSource$1 extends TypeToken<HashMap<String, DmSaleDetail>> {
    final ChangerOrderDataSource dataSource;

    DmChangerOrderDataSource$1(final ChangerOrderDataSource dataSource) {
        super();
        this.dataSource = dataSource;
    }
}
