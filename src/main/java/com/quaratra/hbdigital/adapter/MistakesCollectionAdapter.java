/*
 * Lists saved question records, each with a Glide-loaded image, the question text and its creation
 * time, in one of two modes set through update(boolean). In normal mode, tapping a row opens
 * WrongQuestionDetails with the record's qid as the "qid" extra. In selection mode, each row shows
 * a marker image; tapping toggles the record's isxz flag and posts a DelectEventIDBus with that
 * qid and "1" for selected or "2" for deselected. Switching mode in either direction clears every
 * flag. The record list is shared with the caller by reference, and setData appends to it.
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
import com.quaratra.hbdigital.eventbus.DelectEventIDBus;
import com.quaratra.hbdigital.javabean.CreationRecordBean;
import com.quaratra.hbdigital.ui.activity.WrongQuestionDetails;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MistakesCollectionAdapter extends RecyclerView.Adapter<MistakesCollectionAdapter.ViewHolder> {

    /**
     * Held by reference; setData, the click toggles and update all mutate the caller's list.
     */
    private List<CreationRecordBean> list ;

    private Context context;

    /**
     * True means selection mode. It is read both at bind time (marker visibility) and at click
     * time (toggle versus open details), so change it only through update so rows are redrawn.
     */
    private boolean isxs=false;
    public MistakesCollectionAdapter(List<CreationRecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends after the current rows and notifies only the inserted range; for example, 10 rows
     * plus 5 records reports an insert starting at 10 with count 5. Null input is ignored, and
     * failures from a null or unmodifiable stored list are printed and swallowed.
     */
    public void setData(List<CreationRecordBean> list) {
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

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mistakescollection_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Loads through the adapter's stored context rather than the parent view's, so that
        // context must still be alive while rows bind.
        Glide.with(context).load(list.get(position).question_image).into(holder.imag_tx);
        holder.text_name.setText(list.get(position).question_text);
        holder.text_time.setText(list.get(position).created_at);

        // Outside selection mode the marker is GONE rather than INVISIBLE, so it takes no layout
        // space; inside, the icon follows isxz.
        if (isxs){
            holder.imag_xs.setVisibility(View.VISIBLE);
            if (list.get(position).isxz){
                holder.imag_xs.setImageResource(R.mipmap.ico_pptxz);
            }else{
                holder.imag_xs.setImageResource(R.mipmap.ico_pptwxz);
            }
        }else{
            holder.imag_xs.setVisibility(View.GONE);
        }

        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked when the tap happens, so a row bound before a mode switch still behaves
                // by the current mode.
                if (isxs){
                    // Starts at "2" and becomes "1" only when the record goes from unselected to
                    // selected. Tapping an unselected record at position 4 sets isxz true, rebinds
                    // row 4 alone and posts type "1" with its qid.
                    String type="2";
                    if (list.get(position).isxz){
                        list.get(position).isxz=false;
                        type="2";

                    }else{
                        list.get(position).isxz=true;
                        type="1";
                    }
                    notifyItemChanged(position);

                    // The first constructor argument is an empty string here; the qid travels in
                    // the second slot together with the toggle type.
                    EventBus.getDefault().post(new DelectEventIDBus("",list.get(position).qid,type));

                }else{
                    context.startActivity(new Intent(context, WrongQuestionDetails.class).putExtra("qid",list.get(position).qid));
                }
            }
        });

    }


    /**
     * Sets the mode, clears every selection flag so no stale picks carry across modes, then
     * rebinds all rows.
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
     * Holds the row views found once at creation for reuse across binds.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

          TextView text_name;
    ImageView imag_xs;
    LinearLayout linear_back;
    ImageView imag_dj;
    TextView text_time;
    ImageView imag_tx;

        public ViewHolder(final View itemView) {
            super(itemView);


            text_name=(TextView)itemView.findViewById(R.id.text_name);
            imag_xs=(ImageView)itemView.findViewById(R.id.imag_xs);
            linear_back=(LinearLayout)itemView.findViewById(R.id.linear_back);
            imag_dj=(ImageView)itemView.findViewById(R.id.imag_dj);
            text_time=(TextView)itemView.findViewById(R.id.text_time);
            imag_tx=(ImageView)itemView.findViewById(R.id.imag_tx);

        }
    }
}
