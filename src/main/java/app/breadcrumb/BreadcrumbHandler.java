/*
 * Registering a breadcrumb callback never stores it; the call only passes a fixed message to
 * f_2.f().b.
 */
package app.breadcrumb;

import com.google.firebase.crashlytics.internal.f_2;

public class BreadcrumbHandler implements BreadcrumbRegistry {
    @Override
    public void registerHandler(Callback callback) {
        f_2.f().b("Could not register handler for breadcrumbs events.");
    }
}
