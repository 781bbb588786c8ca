package com.norrevik.fabipda.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.DataHelper;
import com.norrevik.fabipda.bussiness.ImageLoader;

/**
 * Caches resources and app helpers at construction. The context's application context must be App,
 * or the cast throws.
 */
public abstract class BaseHolder {
    protected String tag = BaseHolder.class.getSimpleName();

    private View view;
    protected Resources resources;
    protected Context context;
    protected ImageLoader business;
    protected DataHelper dataHelper;


    public BaseHolder(Context context) {
        this.context = context;
        this.resources = context.getResources();

        App app = (App) context.getApplicationContext();
        this.business = app.getStoreBussiness();
        this.dataHelper = app.getOrderBussiness();
    }

    public View getView() {
        return view;
    }
    public void setView(View view) {
        this.view = view;
    }
}
