/*
 * Lists payment methods in a RecyclerView, one PaymentMethodViewHolder per row. Holders are
 * created with the context, a shared inflater, this adapter and the click listener, and bind
 * receives the method at the row's position.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;

import viewholder.PaymentMethodViewHolder;

import java.util.ArrayList;

public class PaymentMethodAdapter2 extends RecyclerView.Adapter {

    public PaymentMethod paymentMethod;

    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private PaymentMethodViewHolder.PaymentMethodClickListener listener;

    public PaymentMethodAdapter2(Context context, ArrayList<PaymentMethod> items, PaymentMethodViewHolder.PaymentMethodClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // No view type override, so every row shares the default type, viewType is ignored here,
        // and any holder may be reused for any position.
        return PaymentMethodViewHolder.create(context, inflater, this, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PaymentMethodViewHolder)holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it follows the row, not the payment method.
        return position;
    }
}
