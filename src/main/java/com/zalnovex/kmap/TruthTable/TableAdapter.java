/*
 * Supplies one truth-table row per index, labelled with the index in padded decimal and in binary,
 * with the value text fetched from the Listener on every bind. setCount fixes the padding widths,
 * and is_white picks between two row layouts.
 */
package com.zalnovex.kmap.TruthTable;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovex.kmap.R;

public class TableAdapter extends RecyclerView.Adapter<TableHolder> {

    int total_count;
    int MaxLenth;
    int bit_length;
    Listener listener;
    boolean is_white;

    public TableAdapter(int total_count, Listener listener, boolean is_white) {
        setCount(total_count);
        this.listener = listener;
        this.is_white = is_white;
    }

    @Override
    public TableHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = null;
        if (is_white) {
            view = layoutInflater.inflate(R.layout.table_adapter_white, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.truth_table_adapter_view, parent, false);
        }
        return new TableHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(TableHolder holder, int position) {

        // The value is fetched on every bind, so notifyDataSetChanged is enough to show new
        // values.
        holder.setId(prepareToken(position), listener.onGetValue(position), position);

    }

    @Override
    public int getItemCount() {
        return total_count;
    }

    // Row label: padded decimal index followed by zero-padded binary index
    public String prepareToken(int i) {
        String binary = Integer.toBinaryString(i), dec = "" + i;
        for (int l = dec.length(); l < MaxLenth; l++) {
            dec = " " + dec;
        }
        for (int l = binary.length(); l < bit_length; l++) {
            binary = "0" + binary;
        }
        dec = " " + dec + " " + binary + " ";
        return dec;
    }

    public void setCount(int tCount) {
        total_count = tCount;
        MaxLenth = ("" + tCount).length();
        // One less than the bit length of the count: a count of 16 ("10000") gives 4 bits, and
        // with MaxLenth 2 row 5 is labelled "  5 0101 ".
        bit_length = Integer.toBinaryString(total_count).length() - 1;
    }
}
