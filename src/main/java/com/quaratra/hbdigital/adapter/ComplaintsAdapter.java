package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.javabean.ComplaintsBean;

import java.util.List;

public class ComplaintsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ComplaintsBean> list;
    private Context context;

    public ComplaintsAdapter(List<ComplaintsBean> list, Context context) {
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
