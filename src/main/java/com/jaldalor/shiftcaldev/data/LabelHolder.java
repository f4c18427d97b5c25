/*
 * Keeps ordered lists of LabelData in two shared instances, from getHolder and getHolder2, which
 * are independent of each other. Callers add, reorder, look up and remove labels, and pick fresh
 * ids with getNextAvailableId. saveData writes a count followed by each label's own data, and
 * loadData reads that layout back into a cleared list. releaseResources drops both shared
 * references, so the next getHolder or getHolder2 call builds a new empty holder.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LabelHolder {
    private static LabelHolder holder = new LabelHolder();
    private static LabelHolder holder2 = new LabelHolder();
    private ArrayList<LabelData> list;
    String TAG = "LabelHolder";

    public static LabelHolder getHolder(){
        if (holder == null)
            holder = new LabelHolder();
        return holder;
    }

    public static LabelHolder getHolder2() {
        if (holder2 == null)
            holder2 = new LabelHolder();
        return holder2;
    }

    public LabelHolder() {
        list = new ArrayList<LabelData>();
    }

    public void addLabel(LabelData label) {
        list.add(label);
    }

    /**
     * Removes whatever sits at from and inserts the given label at to; the inserted object is the
     * argument, not the removed one, and both indexes must be in range or ArrayList throws.
     */
    public void moveLabel(LabelData label, int from, int to) {
            list.remove(from);
            list.add(to, label);
    }
    /**
     * Ignored when to is not below the current size. Example: [A,B,C] with from 0 and to 2 removes
     * A to give [B,C], then inserts at 2 to give [B,C,A].
     */
    public void moveLabel(int from, int to) {
        if (to < list.size()) {
            LabelData label = list.remove(from);
            list.add(to, label);
        }
    }

    public LabelData getLabel(int index){
            return list.get(index);
    }

    public int getCount(){
        return list.size();
    }
    public void clear(){
        list.clear();
    }

    /**
     * Linear scan that stops at the first label whose id matches; returns null when none matches
     * or the list is empty.
     */
    public LabelData findLabelById( int id){
        LabelData label= null;
        boolean found = false;
        int i = 0;
        while(!found && i < list.size()){
            label = list.get(i);
            if (label.getId() == id)
                found = true;
            i++;
        }
        if (found)
            return label;
        else
            return null;
    }
    public void remove(LabelData label){
        list.remove(label);
    }

    /**
     * Returns the smallest id from 1 upward that no label uses, rescanning the whole list for each
     * candidate. Example: ids {1,2,4} reject 1 and 2, then accept 3; an empty list gives 1.
     */
    public int getNextAvailableId() {
        boolean available = false;
        int index = 0;
        while (!available){
            available = true;
            index = index + 1;
            for (int i =0; i < list.size(); i++) {
                LabelData label = list.get(i);
                if (label.getId() == index)
                    available = false;
            }
        }
        return index;
    }
    public int getSize(){
        return list.size();
    }

    public LabelData copyLabel(int i) {
        LabelData label = list.get(i);
        return label.copy();
    }

    public void saveData(DataOutputStream dos) throws IOException {


        dos.writeInt(list.size());
        for (int i =0; i < list.size(); i++){
            LabelData label = list.get(i);
            if (label != null){
                label.saveData(dos);
            }
        }
    }

    public void clearData() {
        list.clear();
    }

    /**
     * The list is cleared first, so when an entry fails to load the IOException leaves only the
     * labels read before it.
     */
    public void loadData(DataInputStream din) throws IOException {
        list.clear();

        int size = din.readInt();
        for (int i =0; i < size; i++){
            LabelData label = new LabelData();
            boolean okay = label.loadData(din);
            if (!okay) throw new IOException();
            list.add(label);
        }
    }

    public void releaseResources() {
        holder = null;
        holder2 = null;
    }
}
