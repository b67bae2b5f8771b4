/*
 * Shows a single-choice list of names with typepdf_item rows. In the selected row the name is
 * colored, imag_back is shown and text_qhs is hidden; unselected rows get the reverse. Tapping a
 * row clears isxz on every item, marks the tapped one, redraws all rows, and posts an
 * AiVideorEventBus with only that item's name. The list is held by reference, so setData appends
 * to it and clicks change its flags in place.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.AiVideorEventBus;
import com.quaratra.hbdigital.javabean.TypePdfBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class TypePDFAdapter extends RecyclerView.Adapter<TypePDFAdapter.ViewHolder> {

    /**
     * Shared with the caller; isxz flags set by clicks are written straight into these items.
     */
    private List<TypePdfBean> list ;
    private Context context;


    public TypePDFAdapter(List<TypePdfBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends after existing items and notifies only the new range: with 0 rows and 5 items, it
     * reports an insert starting at 0 with count 5. Null input is ignored, and failures are
     * printed rather than thrown.
     */
    public void setData(List<TypePdfBean> list) {
        if (list != null) {
            int a=0;
            try {
                a=this.list.size();
            }catch (Exception  e){}
            try {
                this.list.addAll(list);
                this.notifyItemRangeInserted(a,list.size());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.typepdf_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Prints each bound item's name to standard output every time a row binds.
        System.out.println("数据打印：-->"+list.get(position).name);

        holder.text_name.setText(list.get(position).name);

        // Each branch sets both views' visibility and the text color, so recycled rows are fully
        // reset.
        if (list.get(position).isxz){
            holder.imag_back.setVisibility(View.VISIBLE);
            holder.text_qhs.setVisibility(View.GONE);
            holder.text_name.setTextColor(Color.parseColor("#6d4cff"));
        }else {
            holder.imag_back.setVisibility(View.GONE);
            holder.text_qhs.setVisibility(View.VISIBLE);
            holder.text_name.setTextColor(Color.parseColor("#232323"));
        }


        holder.relat_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears all selections first so only the tapped item ends up marked.
                for (int a=0;a<list.size();a++){
                    list.get(a).isxz=false;
                }
                list.get(position).isxz=true;
                notifyDataSetChanged();

                // Only the name is sent; listeners get no position or other fields of the item.
                EventBus.getDefault().post(new AiVideorEventBus(list.get(position).name));

            }
        });

    }


    /**
     * Rebinds every row, for use after the caller edits the shared list.
     */
    public void update(){

        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the row views found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imag_back;
        TextView text_name;
        RelativeLayout relat_top;
        TextView text_qhs;




        public ViewHolder(final View itemView) {
            super(itemView);


             imag_back=(ImageView)itemView.findViewById(R.id.imag_back);
             text_name=(TextView)itemView.findViewById(R.id.text_name);
             relat_top=(RelativeLayout)itemView.findViewById(R.id.relat_top);
             text_qhs=(TextView)itemView.findViewById(R.id.text_qhs);


        }
    }
}
