/*
 * Shows a single-choice list of names using the typepdf_item row layout. In the selected row the
 * name is colored, imag_back is shown and text_qhs is hidden; the other rows get the reverse.
 * Tapping a row clears isxz on every item, sets it on the tapped one, redraws all rows, and posts
 * a MubanrEventBus with the type string given to the constructor and the tapped item's name.
 * setData appends to the list shared with the caller.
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
import com.quaratra.hbdigital.eventbus.MubanrEventBus;
import com.quaratra.hbdigital.javabean.PptMubanBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {

    private List<PptMubanBean> list ;
    private Context context;
    /**
     * Fixed at construction and sent unchanged with every click event, next to the tapped name.
     */
    private String type;


    public TypeAdapter(String type,List<PptMubanBean> list, Context context) {
        this.type=type;
        this.list = list;
        this.context = context;
    }

    /**
     * Appends after existing items and notifies only the inserted range: 4 rows plus 2 items
     * reports an insert starting at 4 with count 2. A null argument is ignored, and exceptions
     * from the stored list are printed.
     */
    public void setData(List<PptMubanBean> list) {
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


        // Writes each bound name to standard output; this runs on every bind, including during
        // scrolling.
        System.out.println("数据打印：-->"+list.get(position).name);

        holder.text_name.setText(list.get(position).name);

        // Both states set visibility on both views and the text color, so a recycled row never
        // keeps the look of its previous item.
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

                // Clearing every flag before setting the tapped one keeps exactly one item
                // selected.
                for (int a=0;a<list.size();a++){
                    list.get(a).isxz=false;
                }
                list.get(position).isxz=true;
                // A full redraw, because the row that loses its highlight can be anywhere in the
                // list.
                notifyDataSetChanged();

                EventBus.getDefault().post(new MubanrEventBus(type,list.get(position).name));

            }
        });

    }


    /**
     * Rebinds all rows, for use after the caller changes the shared list directly.
     */
    public void update(){

        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the four views of the shared typepdf_item layout, found once per row.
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
