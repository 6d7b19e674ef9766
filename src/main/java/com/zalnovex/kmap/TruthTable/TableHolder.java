/*
 * Holds a row's label and value views. Each bind stores the row position as the value view's tag,
 * and a click reads it back, so a recycled holder reports the row it currently shows.
 */
package com.zalnovex.kmap.TruthTable;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalnovex.kmap.R;

public class TableHolder extends RecyclerView.ViewHolder {

    TextView textView;
    TextView  valueView;

    public TableHolder(View itemView, final Listener listener) {
        super(itemView);
        valueView = itemView.findViewById(R.id.value);
        textView = itemView.findViewById(R.id.text);

        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(((Integer) v.getTag()));
            }
        });
    }

    /**
     * position is passed back on click.
     */
    public void setId(String label,String value,int position){
        valueView.setTag(position);
        textView.setText(label);
        valueView.setText(value);
    }
}
