/*
 * Callbacks a truth-table row uses to fetch its value and report clicks.
 */
package com.zalnovex.kmap.TruthTable;

public interface Listener {
    void onClick(int id);

    String onGetValue(int id);
}
