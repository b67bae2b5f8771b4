/*
 * Shows membership plans as a single-choice list. Each row shows the plan name, the current price,
 * and the original price prefixed with ￥ and struck through, over a background image picked by the
 * plan's isxz flag. Tapping a row clears isxz on every plan and sets it on the tapped one. It then
 * posts a MemberEventBus with that plan's packgeid on the default EventBus and redraws every row.
 * The adapter keeps the caller's list object, and setData appends to it in place, so the caller
 * and the adapter share one list.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.MemberEventBus;
import com.quaratra.hbdigital.javabean.MemberFragmentBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

    /**
     * Stored by reference, not copied, so appends in setData and isxz changes from clicks are
     * visible to whoever passed the list in.
     */
    private List<MemberFragmentBean.Membershipplan> list ;

    private Context context;


    public MemberAdapter(List<MemberFragmentBean.Membershipplan> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends after the existing rows and notifies only the new range: with 3 rows and 2 new
     * plans, it reports an insert starting at 3 with count 2. A null argument is ignored. If the
     * stored list is null, size() throws and a stays 0; addAll then throws, the exception is
     * printed and nothing is inserted.
     */
    public void setData(List<MemberFragmentBean.Membershipplan> list) {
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

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        holder.text_name.setText(list.get(position).package_name);
        holder.text_xj.setText(list.get(position).current_price);
        // The whole "￥" plus price string gets the strikethrough span, from 0 to its length, so
        // the symbol is crossed out along with the digits.
        String value = "￥"+list.get(position).original_price;
        SpannableString ss =new SpannableString(value);
        ss.setSpan(new StrikethroughSpan(), 0,value.length(), 0);
        holder.text_gqx.setText(ss);

        // isxz picks one of two background mipmaps; after any tap exactly one plan in the list has
        // it set.
        if (list.get(position).isxz){
            holder.imag_back.setImageResource(R.mipmap.ico_hyyxzz);
        }else{
            holder.imag_back.setImageResource(R.mipmap.ico_hywxz);
        }
        
        holder.relaitvie_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag first keeps the choice single; without this loop, earlier
                // picks would stay highlighted.
                for (int i=0;i<list.size();i++){
                    list.get(i).isxz=false;
                }
                list.get(position).isxz=true;

                // The event carries only packgeid, so listeners learn which plan was chosen but
                // not its position or prices.
                MemberEventBus memberEventBus=new MemberEventBus(list.get(position).packgeid);
                EventBus.getDefault().post(memberEventBus);


                // A full refresh is needed because the previously selected row can be anywhere in
                // the list, not just at this position.
                notifyDataSetChanged();
            }
        });

    }


    /**
     * Rebinds every row, for use after the caller changes isxz or other fields directly in the
     * shared list.
     */
    public void update(){
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views from a single findViewById pass, so binding only sets values and
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relaitvie_back;
        TextView text_gqx;
        TextView text_name;
        TextView text_xj;
        ImageView imag_back;


        public ViewHolder(final View itemView) {
            super(itemView);


            relaitvie_back=(RelativeLayout)itemView.findViewById(R.id.relaitvie_back);
            text_gqx=(TextView)itemView.findViewById(R.id.text_gqx);
            text_name=(TextView)itemView.findViewById(R.id.text_name);
            text_xj=(TextView)itemView.findViewById(R.id.text_xj);
            imag_back=(ImageView)itemView.findViewById(R.id.imag_back);



        }
    }
}
