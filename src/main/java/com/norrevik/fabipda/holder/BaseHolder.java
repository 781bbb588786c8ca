package com.norrevik.fabipda.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

    /**
     * Hooks the row holders override under the names their callers use: the layout, building the
     * row view and binding its data. A holder that does not use one leaves it empty.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected int getLayoutRes() {
        return 0;
    }

    public void inflate(int screenId, View parent, ViewGroup viewGroup, LayoutInflater inflater) {
    }

    public void getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
    }

    public void bind(Object object) {
    }

    public void bindData(Object object) {
    }
    public void setView(View view) {
        this.view = view;
    }
}
