/*
 * Lists creation records by their template_res text and works in two modes held in isxs. In normal
 * mode a tap opens the record's detail screen. In selection mode a tap toggles the record's isxz
 * flag, which an icon reflects. update(boolean) switches modes and clears every flag on each
 * switch, so selections never carry over from one mode to the next.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.javabean.CreationBean;
import com.quaratra.hbdigital.ui.activity.AIGeneratedResult;

import java.util.List;

public class CreationRecordAdapter extends RecyclerView.Adapter<CreationRecordAdapter.ViewHolder> {
    private List<CreationBean> list;
    private Context context;
    /**
     * Selection mode flag, false until update(true) is called.
     */
    private boolean isxs = false;

    public CreationRecordAdapter(List<CreationBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends data after the existing records and notifies only that inserted range, starting at
     * the old size. A null argument is ignored, and exceptions are printed and swallowed.
     */
    public void setData(List<CreationBean> data) {
        if (data != null) {
            int index;
            try {
                index = list.size();
            } catch (Exception ignored) {
                index = 0;
            }
            try {
                list.addAll(data);
                notifyItemRangeInserted(index, data.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.creationrecord_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text_name.setText(list.get(position).template_res);
        // In selection mode the icon shows ico_pptxz for a selected record and ico_pptwxz
        // otherwise. Outside selection mode the icon is GONE and takes no space. Both branches set
        // visibility because a recycled holder keeps whatever state an earlier row gave it.
        if (isxs) {
            holder.imag_xs.setVisibility(View.VISIBLE);
            System.out.println("数据打印--》" + list.get(position).isxz);
            if (list.get(position).isxz) {
                holder.imag_xs.setImageResource(R.mipmap.ico_pptxz);
            } else {
                holder.imag_xs.setImageResource(R.mipmap.ico_pptwxz);
            }
        } else {
            holder.imag_xs.setVisibility(View.GONE);
        }
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap flips isxz on the shared bean and rebinds only this row,
                // which swaps its icon. Otherwise it opens AIGeneratedResult with type "2", an
                // empty cpname, the record id as taskid and template_res as json.
                if (isxs) {
                    if (list.get(position).isxz) {
                        list.get(position).isxz = false;
                    } else {
                        list.get(position).isxz = true;
                    }
                    notifyItemChanged(position);
                } else {
                    context.startActivity(new Intent(context, AIGeneratedResult.class).putExtra("type", "2").putExtra("cpname", "").putExtra("name", "创作详情").putExtra("taskid", list.get(position).id).putExtra("json", list.get(position).template_res));
                }
            }
        });
    }

    /**
     * Sets the mode, resets isxz to false on every record, then rebinds all rows so each icon
     * matches. An empty list simply rebinds nothing.
     */
    public void update(boolean isxs) {
        this.isxs = isxs;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).isxz = false;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name;
        ImageView imag_xs, imag_dj;
        LinearLayout linear_back;

        public ViewHolder(View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
            imag_xs = itemView.findViewById(R.id.imag_xs);
            linear_back = itemView.findViewById(R.id.linear_back);
            imag_dj = itemView.findViewById(R.id.imag_dj);
        }
    }
}
