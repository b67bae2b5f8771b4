/*
 * Lists authoring tool templates from the authoringtool_item layout, each with a Glide-loaded
 * image and a name, and routes a tap by the item's toolcate. Rows come from the list reference
 * given to the constructor. setData grows that same list, and update redraws all rows after
 * outside edits to it.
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

import com.bumptech.glide.Glide;
import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.javabean.HomeListBean;
import com.quaratra.hbdigital.ui.activity.FileFormatConversion;
import com.quaratra.hbdigital.ui.activity.Utilities;
import com.quaratra.hbdigital.utils.ToastUtils;

import java.util.List;

public class AuthoringAdapter extends RecyclerView.Adapter<AuthoringAdapter.ViewHolder> {

    private List<HomeListBean> list;
    private Context context;

    public AuthoringAdapter(List<HomeListBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Adds data at the end and notifies the range that starts at the old size. For example, 2 rows
     * plus 5 new ones gives notifyItemRangeInserted(2, 5). A null argument is ignored, and list
     * exceptions are printed rather than thrown.
     */
    public void setData(List<HomeListBean> data) {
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.authoringtool_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // ico_wdjx replaces the image when Glide cannot load the URL.
        Glide.with(context).load(list.get(position).image).error(R.mipmap.ico_wdjx).into(holder.imag_tb);
        holder.text_name.setText(list.get(position).template_name);
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "1" opens Utilities carrying the template type and name, "3" opens
                // FileFormatConversion, and every other toolcate just shows a toast. A null
                // toolcate would throw here.
                if (list.get(position).toolcate.equals("1")) {
                    context.startActivity(new Intent(context, Utilities.class).putExtra("template_type",list.get(position).template_type).putExtra("template_name",list.get(position).template_name));
                }else if (list.get(position).toolcate.equals("3")){
                    context.startActivity(new Intent(context, FileFormatConversion.class));
                } else {
                    ToastUtils.showToast("暂未开放");
                }
            }
        });
    }

    /**
     * Redraws every row without describing what changed.
     */
    public void update() {
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name;
        ImageView imag_tb;
        LinearLayout linear_back;

        public ViewHolder(View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
            imag_tb = itemView.findViewById(R.id.imag_tb);
            linear_back = itemView.findViewById(R.id.linear_back);
        }
    }
}
