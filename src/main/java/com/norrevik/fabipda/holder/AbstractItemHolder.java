/*
 * RecyclerView row holder base that keeps its row view, the context and that context's resources.
 * It also fetches two helpers from the application object once per holder, so subclasses can use
 * them directly.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.DataHelper;
import com.norrevik.fabipda.bussiness.ImageLoader;

public abstract class AbstractItemHolder extends RecyclerView.ViewHolder {
    protected String tag = AbstractItemHolder.class.getSimpleName();

    private View view;
    protected Resources resources;
    protected Context context;

    protected ImageLoader business;
    protected DataHelper dataHelper;

    public AbstractItemHolder(Context context, View view) {
        super(view);
        this.view = view;
        this.context = context;
        this.resources = context.getResources();

        // The application context must be an App; any other class makes this cast throw
        // ClassCastException.
        App app = (App) context.getApplicationContext();
        this.business = app.getStoreBussiness();
        this.dataHelper = app.getOrderBussiness();
    }

    public View getView() {
        return view;
    }
}
