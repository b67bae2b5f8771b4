/*
 * Lists PPT entries by title, with two tap targets per row. Tapping imag_dj asks for a preview: an
 * empty ppturl shows a toast, otherwise a DelectEventIDBus with pptsid, ppturl and type "3" is
 * posted. Tapping imag_xs works only in selection mode. It toggles the entry's isxz flag, redraws
 * that row, and posts a DelectEventIDBus with an empty first field, the pptsid and type "1" or
 * "2". update(boolean) switches the mode and clears all flags, and setData appends to the list
 * shared with the caller.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.DelectEventIDBus;
import com.quaratra.hbdigital.javabean.MyPPTBean;
import com.quaratra.hbdigital.utils.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyPPTAdapter extends RecyclerView.Adapter<MyPPTAdapter.ViewHolder> {

    /**
     * Held by reference; clicks and setData mutate the caller's list directly.
     */
    private List<MyPPTBean> list ;

    private Context context;

    /**
     * True puts rows in selection mode; it controls both whether the marker shows and whether
     * tapping it does anything.
     */
    private boolean isxs=false;
    public MyPPTAdapter(List<MyPPTBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends and notifies just the new range: with 2 rows and 3 new entries, it reports an insert
     * starting at 2 with count 3. A null argument is ignored, and exceptions from the stored list
     * are printed, not thrown.
     */
    public void setData(List<MyPPTBean> list) {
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

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myppt_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.text_name.setText(list.get(position).title);


        // The marker is shown with the selected or unselected icon only in selection mode;
        // otherwise it is GONE and cannot be tapped.
        if (isxs){
            holder.imag_xs.setVisibility(View.VISIBLE);
            if (list.get(position).isxz){
                holder.imag_xs.setImageResource(R.mipmap.backyxz);
            }else{
                holder.imag_xs.setImageResource(R.mipmap.backwxz);
            }
        }else{
            holder.imag_xs.setVisibility(View.GONE);
        }

        holder.imag_dj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty URL stops the preview event and shows a toast saying the PPT cannot be
                // previewed yet.
                if (list.get(position).ppturl.isEmpty()){
                    ToastUtils.showToast("该PPT暂不支持预览");
                }else{
                    // Type "3" marks a preview request on the same event class used for selection.
                    // Here pptsid is the first field and the URL the second, while selection
                    // events send "" first and pptsid second.
                    EventBus.getDefault().post(new DelectEventIDBus(list.get(position).pptsid,list.get(position).ppturl,"3"));
                }
            }
        });

        holder.imag_xs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard makes taps do nothing outside selection mode, even though the listener
                // is attached on every bind.
                if (isxs){
                    // Becomes "1" when the entry turns selected and stays "2" when it turns
                    // unselected; for example, tapping a selected entry clears isxz and posts "2"
                    // with its pptsid.
                    String type="2";
                    if (list.get(position).isxz){
                        list.get(position).isxz=false;
                        type="2";

                    }else{
                        list.get(position).isxz=true;
                        type="1";
                    }
                    notifyItemChanged(position);

                    EventBus.getDefault().post(new DelectEventIDBus("",list.get(position).pptsid,type));
                }
            }
        });

    }


    /**
     * Sets the mode, clears every isxz so entering or leaving selection starts with nothing
     * picked, then rebinds all rows.
     */
    public void update(boolean isxs){
        this.isxs=isxs;
        for (int i=0;i<list.size();i++){
            list.get(i).isxz=false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the title, selection marker and preview button found once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name;
        ImageView imag_xs;
        ImageView imag_dj;


        public ViewHolder(final View itemView) {
            super(itemView);



            text_name=(TextView)itemView.findViewById(R.id.text_name);
            imag_xs=(ImageView)itemView.findViewById(R.id.imag_xs);
            imag_dj=(ImageView)itemView.findViewById(R.id.imag_dj);

        }
    }
}
