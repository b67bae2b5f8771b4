package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.UtilitiesEventBus;
import com.quaratra.hbdigital.javabean.UtilitiesPlBean1;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Options of one select parameter. One option is chosen at a time (isxz); a tap chooses it,
 * refreshes the list (Utilities keeps the pick in its parameter's srz, which it sends) and posts
 * its name as UtilitiesEventBus.
 */
public class UtilitiesAdapter extends RecyclerView.Adapter<UtilitiesAdapter.ViewHolder> {
    private List<UtilitiesPlBean1> list;
    private Context context;

    public UtilitiesAdapter(List<UtilitiesPlBean1> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.utilities_plitem, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text_name.setText(list.get(position).name);
        if (list.get(position).isxz) {
            holder.linear_back.setBackgroundResource(R.drawable.lansek_8dp);
            holder.text_name.setTextColor(Color.parseColor("#3172ED"));
        } else {
            holder.linear_back.setBackgroundResource(R.drawable.huisek_8dp);
            holder.text_name.setTextColor(Color.parseColor("#666666"));
        }
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).isxz = false;
                }
                list.get(position).isxz = true;
                notifyDataSetChanged();
                EventBus.getDefault().post(new UtilitiesEventBus(list.get(position).name));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name;
        LinearLayout linear_back;

        public ViewHolder(View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
            linear_back = itemView.findViewById(R.id.linear_back);
        }
    }
}
