/*
 * Shows templates as a single-choice list. Each row's image is loaded with Glide, falling back to
 * ico_muban on error, and a marker image reflects the template's isxz flag. Tapping a row clears
 * isxz on every template, sets it on the tapped one, redraws all rows, and posts a
 * SelectEventIDBus with that template's templateIndexId. The flags are updated before the event is
 * posted, so a listener reading the shared list sees the new choice. setData appends to the
 * caller's list in place.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.SelectEventIDBus;
import com.quaratra.hbdigital.javabean.SelectTemplateBean;
import com.quaratra.hbdigital.utils.RoundRelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.List;

public class SelectTemplateAdapter extends RecyclerView.Adapter<SelectTemplateAdapter.ViewHolder> {

    /**
     * Held by reference, so the selection flags written by clicks are visible to the caller.
     */
    private List<SelectTemplateBean> list ;

    private Context context;


    public SelectTemplateAdapter(List<SelectTemplateBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends after the current templates and notifies only the new range: 6 rows plus 4 templates
     * reports an insert starting at 6 with count 4. Null input is ignored, and a failing stored
     * list is printed and swallowed.
     */
    public void setData(List<SelectTemplateBean> list) {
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

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selecttemplate_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Unlike the mode-based adapters, the marker is always visible here; only its icon changes
        // with isxz.
        if (list.get(position).isxz){
            holder.imag_xs.setImageResource(R.mipmap.backyxz);
        }else{
            holder.imag_xs.setImageResource(R.mipmap.backwxz);
        }
        // If the image fails to load, ico_muban is shown instead, so a row never stays blank from
        // a bad URL.
        Glide.with(context).load(list.get(position).image).error(R.mipmap.ico_muban).into(holder.imag_back);
        // The gray background is set again on every bind, so a recycled row cannot keep a color
        // set elsewhere.
        holder.zyrale.setBackgroundColor(Color.parseColor("#d9d9d9"));
        holder.zyrale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets every template before marking the tapped one, which keeps at most one
                // selected at a time.
                for (int i=0;i<list.size();i++){
                    list.get(i).isxz=false;
                }
                list.get(position).isxz=true;
                // A full redraw is needed because the previously selected template may be in any
                // row.
                notifyDataSetChanged();

                EventBus.getDefault().post(new SelectEventIDBus(list.get(position).templateIndexId));

            }
        });



    }


    /**
     * Rebinds every row, for use after the caller edits the shared list or its flags directly.
     */
    public void update(){

        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views, found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView text_name;
        ImageView imag_back;
        RoundRelativeLayout zyrale;
        ImageView imag_xs;


        public ViewHolder(final View itemView) {
            super(itemView);


            text_name=(TextView)itemView.findViewById(R.id.text_name);
            imag_back=(ImageView) itemView.findViewById(R.id.imag_back);
            zyrale=(RoundRelativeLayout) itemView.findViewById(R.id.zyrale);
            imag_xs=(ImageView) itemView.findViewById(R.id.imag_xs);

        }
    }
}
