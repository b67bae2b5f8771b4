package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.MessageEventBus;
import com.quaratra.hbdigital.javabean.ComplaintsBean;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 举报建议的图片格子：有 url 的显示图片，url 为空的是添加图片的格子，点击发 MessageEventBus("1") 打开图片选择
 */
public class ComplaintsAdapter extends RecyclerView.Adapter<ComplaintsAdapter.ViewHolder> {
    private List<ComplaintsBean> list;
    private Context context;

    public ComplaintsAdapter(List<ComplaintsBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaints_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (list.get(position).url.equals("")) {
            Glide.clear(holder.imag_tp);
            holder.imag_tp.setImageResource(R.mipmap.addtx);
            holder.imag_tp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MessageEventBus("1"));
                }
            });
        } else {
            Glide.with(context).load(list.get(position).url).into(holder.imag_tp);
            holder.imag_tp.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imag_tp;

        public ViewHolder(View itemView) {
            super(itemView);
            imag_tp = itemView.findViewById(R.id.imag_tp);
        }
    }
}
