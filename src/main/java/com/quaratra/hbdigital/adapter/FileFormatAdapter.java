/*
 * Lists the formats that can be converted, each with a name and an icon picked from its gstype. A
 * tap opens ConvertPDFDocument with a type extra that depends on that gstype. The adapter inflates
 * the same authoring_item layout that AukthoringRcykAdapter uses, which supplies the text_name,
 * imag_tb and linear_back views the holder looks up.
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
import com.quaratra.hbdigital.javabean.FileFormatConversionBean;
import com.quaratra.hbdigital.ui.activity.ConvertPDFDocument;

import java.util.List;

public class FileFormatAdapter extends RecyclerView.Adapter<FileFormatAdapter.ViewHolder> {
    private List<FileFormatConversionBean> list;
    private Context context;

    public FileFormatAdapter(List<FileFormatConversionBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Appends data after the existing formats and announces the range starting at the old size. A
     * null argument is ignored, and exceptions are printed and swallowed.
     */
    public void setData(List<FileFormatConversionBean> data) {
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.authoring_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each known extension maps to its own icon, and anything else, including "imag", gets
        // ico_tppng. gstype must be non-null because equals is called on it.
        if (list.get(position).gstype.equals("docx")){
            holder.imag_tb.setImageResource(R.mipmap.ico_docx);
        }else if (list.get(position).gstype.equals("doc")){
            holder.imag_tb.setImageResource(R.mipmap.ico_doc);
        }else if (list.get(position).gstype.equals("pptx")){
            holder.imag_tb.setImageResource(R.mipmap.ico_pptx);
        }else if (list.get(position).gstype.equals("ppt")){
            holder.imag_tb.setImageResource(R.mipmap.ico_ppt);
        }else if (list.get(position).gstype.equals("xlsx")){
            holder.imag_tb.setImageResource(R.mipmap.ico_xlsx);
        }else if (list.get(position).gstype.equals("xls")){
            holder.imag_tb.setImageResource(R.mipmap.ico_xls);
        }else if (list.get(position).gstype.equals("pdf")){
            holder.imag_tb.setImageResource(R.mipmap.ico_pdf);
        }else {
            holder.imag_tb.setImageResource(R.mipmap.ico_tppng);
        }
        holder.text_name.setText(list.get(position).name);
        holder.linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "pdf" sends type "2" and "imag" sends type "3". Every other gstype sends type
                // "1" plus the gstype itself, so "xlsx" gives type "1" with gstype "xlsx".
                if (list.get(position).gstype.equals("pdf")){
                    context.startActivity(new Intent(context, ConvertPDFDocument.class).putExtra("type", "2"));
                }else if (list.get(position).gstype.equals("imag")){
                    context.startActivity(new Intent(context, ConvertPDFDocument.class).putExtra("type", "3"));
                }else {
                    context.startActivity(new Intent(context, ConvertPDFDocument.class).putExtra("type", "1").putExtra("gstype",list.get(position).gstype));
                }

            }
        });
    }

    /**
     * Redraws every row after outside changes to the list.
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
