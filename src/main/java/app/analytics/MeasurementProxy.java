/*
 * Wraps one measurement client given to the constructor and passes each call's arguments straight
 * to one of its methods, returning whatever that method returns. The wrapper holds no other state
 * and adds no checks, so null or invalid arguments reach the client unchanged.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.w2_2;
import com.google.android.gms.measurement.internal.w5;

import java.util.List;
import java.util.Map;

public class MeasurementProxy {
  private final w2_2 delegate;

  /**
   * Declares no members of its own; it only gives the inherited listener type a name here, and
   * registerListener accepts only this type.
   */
  public interface MeasurementListener extends w5 {
  }

  public MeasurementProxy(w2_2 client) {
    delegate = client;
  }

  public void logEvent(String origin, String name, Bundle params) {
    delegate.F(origin, name, params);
  }

  public List getConditionalUserProperties(String origin, String namePrefix) {
    return delegate.z(origin, namePrefix);
  }

  public int getMaxUserProperties(String origin) {
    return delegate.o(origin);
  }

  public Map getUserProperties(String origin, String namePrefix, boolean includeInternal) {
    return delegate.A(origin, namePrefix, includeInternal);
  }

  public void logEventInternal(String origin, String name, Bundle params) {
    delegate.I(origin, name, params);
  }

  public void registerListener(MeasurementListener listener) {
    delegate.b(listener);
  }

  public void setConditionalUserProperty(Bundle bundle) {
    delegate.c(bundle);
  }

  public void setUserProperty(String origin, String name, Object value) {
    // The fourth argument is fixed at true, so callers of this wrapper cannot pass the other
    // value.
    delegate.g(origin, name, value, true);
  }

  public final void setDataCollectionEnabled(boolean enabled) {
    this.delegate.e(enabled);
  }

}
