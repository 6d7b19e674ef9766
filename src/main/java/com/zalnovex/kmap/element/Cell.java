/*
 * Builds a tree of cells whose leaves each hold one table entry: a value that is zero, one or
 * don't-care, a validity flag and a small prime counter. The constructor nests one level of
 * children per entry of ariety. The overloads that take an index array walk it from this cell down
 * through getChild, then apply the leaf operation. A single index wraps: a negative one counts
 * back from the end, and any other is taken modulo the child count. refresh resets every leaf to
 * valid and clears its counter.
 */
package com.zalnovex.kmap.element;

public class Cell {

    private boolean data = false;
    private boolean dont_care = false;
    private boolean is_valid = false;
    /**
     * prime1 and prime2 form a counter from 0 to 3 (0 both false, 1 prime1 only, 2 prime2 only, 3
     * both); makeInvalid counts up, makePrime counts down, and only state 1 reads as prime.
     */
    private boolean prime1 = false;
    private boolean prime2 = false;
    private Cell[] child;
    private int size = 0;

    /**
     * ariety[level-1] is the child count at this depth, so ariety is read downward to ariety[0];
     * level 0 gives a leaf with no children and size 0. For ariety {2,4} and level 2, the root has
     * 4 children that hold 2 leaves each.
     */
    public Cell(final int[] ariety, final int level){
        if (level > 0) {
            child = new Cell[ariety[level - 1]];
            size = child.length;
            for (int i = 0; i < ariety[level - 1]; i++) {
                child[i] = new Cell(ariety, level - 1);
            }
        }
    }

    public boolean isPrime(){
        return prime1 && !prime2;
    }

    /**
     * Cells set through setDC or code 2 have data false, so they never report valid.
     */
    public boolean isValid(){
        return data && is_valid;
    }

    public boolean isDontCare(){
        return dont_care;
    }

    public boolean isDontCare(int[] position){
        return getChild(position).isDontCare();
    }

    /**
     * Raises the counter and stops at 3: 0 becomes 1 (prime), 1 becomes 2, and 2 or 3 end at 3.
     * is_valid is cleared whatever the counter was.
     */
    public void makeInvalid(){
        if(!prime2) {
            if(!prime1) prime1 = true;
            else {
                prime2 = true;
                prime1 = false;
            }
        } else {
            if(!prime1) prime1 = true;
        }
        is_valid = false;
    }

    public void makeInvalid(int[] position){
        Cell p = getChild(position);
        p.makeInvalid();
    }

    public void makeValid(){
        prime2 = prime1 = false;
        is_valid = true;
    }

    /**
     * Lowers the counter only from 3 to 2 or from 2 to 1; at 0 or 1 nothing changes, so a cell
     * never invalidated cannot become prime here.
     */
    public void makePrime(){
        if(prime2){
            if(prime1){
                prime1 = false;
            } else {
                prime2 = false;
                prime1 = true;
            }
        }
    }

    public boolean isZero(){
        return !dont_care && !data;
    }

    /**
     * Codes are 0 zero, 1 one and 2 don't-care; any other value leaves the cell unchanged.
     * getNData returns the same codes.
     */
    public void setData(int d){
        switch (d){
            case 0:
                dont_care = data = false;
                break;
            case 1:
                dont_care = false;
                data = true;
                break;
            case 2:
                data = false;
                dont_care = true;
        }
    }

    public void setOne(){
        dont_care = false;
        data = true;
    }
    public void setZero(){
        dont_care = data = false;
    }
    public void setDC(){
        data = false;
        dont_care = true;
    }

    public void setOne(int[] w){
        Cell c = getChild(w);
        c.setOne();
    }
    public void setZero(int[] w){
        Cell c = getChild(w);
        c.setZero();
    }
    public void setDC(int[] w){
        Cell c = getChild(w);
        c.setDC();
    }

    public void setData(boolean data, boolean dc){
        this.data = data;
        dont_care = dc;
    }

    public void setData(int w, int d){
        // With size 4, w = -1 selects child 3 and w = 5 selects child 1. On a leaf size is 0, so a
        // non-negative index fails in the modulo.
        int l = w < 0 ? size+w : w % size;
        child[l].setData(d);
    }

    public void setData(int w, boolean data, boolean dc){
        int l = w < 0 ? size+w : w % size;
        child[l].setData(data, dc);
    }

    public void setData(int[] w, int data){
        Cell c = this;
        for(int i = 0; i < w.length; i++){
            c = c.getChild(w[i]);
        }
        c.setData(data);
    }

    public void setData(int[] w, boolean data, boolean dont_care){
        Cell c = this;
        for(int i = 0; i < w.length; i++){
            c = c.getChild(w[i]);
        }
        c.setData(data, dont_care);
    }

    public boolean getData(){
        return data;
    }

    public boolean getData(int l){
        l = l < 0 ? size+l : l % size;
        return child[l].getData();
    }

    public boolean getData(int[] w){
        Cell p = getChild(w);
        return p.getData();
    }

    public boolean getXData(){
        return dont_care || data;
    }

    public boolean getXData(int[] w){
        Cell p = getChild(w);
        return p.getXData();
    }

    public int getNData(){
        // Don't-care is tested first, so a cell given data and dc both true through
        // setData(boolean, boolean) reports 2.
        if(dont_care) return 2;
        if(data) return 1;
        return 0;
    }
    public int getNData(int[] w){
        Cell p = getChild(w);
        return p.getNData();
    }

    public void setChild(int l, Cell p){
        l = l < 0 ? size+l : l % size;
        child[l] = p;
    }

    public void setChild(int[] w, Cell c){
        // Splits off the last index and walks the rest to the parent; with w = {1, 3}, the cell at
        // {1} gets its child 3 replaced.
        int l = w[w.length-1];
        int[] v = new int[w.length-1];
        System.arraycopy(w, 0, v, 0, w.length-1);
        Cell p = getChild(v);
        p.setChild(l, c);
    }

    public Cell getChild(int l){
        l = l < 0 ? size + l : l % size;
        return child[l];
    }

    /**
     * An empty path returns this cell itself.
     */
    public Cell getChild(int[] w){
        int l = w.length;
        Cell p = this;
        for(int i = 0; i < l; i++){
            p = p.getChild(w[i]);
        }
        return p;
    }

    /**
     * Returns the live array, so a caller's writes change this tree; it is null on a leaf.
     */
    public Cell[] getChilds(){
        return child;
    }

    public void refresh(){
        if(child != null){
            for (Cell p : child) {
                p.refresh();
            }
        } else {
            makeValid();
        }
    }

    /**
     * Cycles zero to one to don't-care and back to zero, and returns the new code in getNData's
     * numbering.
     */
    public int click(){
        if(dont_care){
            dont_care = false;
            data = false;
            return 0;
        } else if(data){
            dont_care = true;
            data = false;
            return 2;
        }
        data = true;
        return 1;
    }

    public int click(int[] w){
        Cell c = getChild(w);
        return c.click();
    }
}
