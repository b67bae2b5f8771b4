package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.javabean.UtilitiesPlBean1;

import java.util.List;

public class UtilitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UtilitiesPlBean1> list;
    private Context context;

    public UtilitiesAdapter(List<UtilitiesPlBean1> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(context)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
