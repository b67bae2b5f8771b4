/*
 * Shows file conversion records with the source file and target format, the creation time, a
 * status label on a coloured badge, and an icon for the target format. Tapping a row does not act
 * inside the adapter. Instead it posts the row's target extension and first conversion result,
 * tagged "3", to the default EventBus for whatever subscriber handles it.
 */
package com.quaratra.hbdigital.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.eventbus.DelectEventIDBus;
import com.quaratra.hbdigital.javabean.FileConversionBean;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FileConversionAdapter extends RecyclerView.Adapter<FileConversionAdapter.ViewHolder> {
    private List<FileConversionBean> list;
    private Context context;

    public FileConversionAdapter(List<FileConversionBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends data after the current records and notifies the inserted range from the old size.
     * For example, 10 rows plus 10 more gives notifyItemRangeInserted(10, 10). A null argument
     * does nothing, and exceptions are printed instead of propagated.
     */
    public void setData(List<FileConversionBean> data) {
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fileconversionrecord_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The title joins the original file URL and the target extension. For example,
        // "report.doc" and "pdf" become "report.doc转pdf".
        holder.text_name.setText(list.get(position).original_file_url + "转" + list.get(position).target_extension);
        holder.text_time.setText(list.get(position).create_time);
        // conversion_status "1" means success with a green background, and "2" means failure with
        // a red one. Any other value is in progress, with the layout's yellow. conversion_status
        // must be non-null.
        if (list.get(position).conversion_status.equals("1")) {
            holder.text_zhteyp.setText("转换成功");
            holder.text_ys.setBackgroundResource(R.drawable.lvse30);
        } else if (list.get(position).conversion_status.equals("2")) {
            holder.text_zhteyp.setText("转换失败");
            holder.text_ys.setBackgroundResource(R.drawable.red30);
        } else {
            holder.text_zhteyp.setText("转换中");
            holder.text_ys.setBackgroundResource(R.drawable.huangse10);
        }
        // The default label sits between the cases, but Java still takes it only when no case
        // matches. So "pptx" and any unlisted extension both get ico_pptx. target_extension must
        // be non-null, or the switch throws NullPointerException.
        switch (list.get(position).target_extension) {
            case "doc":
                holder.imag_tb.setImageResource(R.mipmap.ico_doc);
                break;
            case "docx":
                holder.imag_tb.setImageResource(R.mipmap.ico_docx);
                break;
            case "ppt":
                holder.imag_tb.setImageResource(R.mipmap.ico_ppt);
                break;
            default:
                holder.imag_tb.setImageResource(R.mipmap.ico_pptx);
                break;
            case "xls":
                holder.imag_tb.setImageResource(R.mipmap.ico_xls);
                break;
            case "xlsx":
                holder.imag_tb.setImageResource(R.mipmap.ico_xlsx);
                break;
            case "pdf":
                holder.imag_tb.setImageResource(R.mipmap.ico_pdf);
                break;
        }
        holder.relative_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // conversion_result must hold at least one entry, since index 0 is read on every
                // tap.
                EventBus.getDefault().post(new DelectEventIDBus(list.get(position).target_extension, list.get(position).conversion_result.get(0), "3"));
            }
        });
    }

    /**
     * Rebinds all rows, for when records were changed in the shared list directly.
     */
    public void update() {
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_name, text_time, text_zhteyp, text_ys;
        RelativeLayout relative_back;
        ImageView imag_tb;

        public ViewHolder(View itemView) {
            super(itemView);
            relative_back = itemView.findViewById(R.id.relative_back);
            text_name = itemView.findViewById(R.id.text_name);
            imag_tb = itemView.findViewById(R.id.imag_tb);
            text_time = itemView.findViewById(R.id.text_time);
            text_zhteyp = itemView.findViewById(R.id.text_zhteyp);
            text_ys = itemView.findViewById(R.id.text_ys);
        }
    }
}
