/*
 * TypeToken subclass that lets Gson read a List<PaymentSectionItem> with its element type.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class DmSectionPayment$1 extends TypeToken<List<PaymentSectionItem>> {
}
