/*
 * TypeToken subclass that lets Gson read a List<PaymentResult> with its element type.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class DmPaymentAlert$1 extends TypeToken<List<PaymentResult>> {
}
