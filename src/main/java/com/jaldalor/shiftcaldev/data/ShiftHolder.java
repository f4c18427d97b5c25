/*
 * Holds an ordered list of Shift objects, with one shared instance from getHolder and others built
 * directly. copyTo and copyFrom rebuild one holder's list from another's, saveData writes a count
 * then each shift, and loadData reads that layout back.
 */
package com.jaldalor.shiftcaldev.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShiftHolder {

    public static ShiftHolder shiftHolder = new ShiftHolder();
    private ArrayList<Shift> holder;


    public static ShiftHolder getHolder (){
        if (shiftHolder == null)
            shiftHolder = new ShiftHolder();
        return shiftHolder;
    }
    public ShiftHolder(){
        holder = new ArrayList<Shift>();

    }

    /**
     * Clears the target, then fills it with new Shift objects carrying the same name and copied
     * items, so later edits to either holder's item lists stay separate.
     */
    public void copyTo(ShiftHolder holder) {
        holder.clear();
        for (int i =0; i < this.holder.size(); i++){
            Shift shift = new Shift();

            Shift shift2 = this.holder.get(i);
            shift.setName(shift2.getName());
            shift.setShift(shift2.getShift());
            holder.addShift(shift);
        }
    }

    public void copyFrom(ShiftHolder otherHolder){
        holder.clear();
        for (int i =0; i < otherHolder.getCount(); i++){
            Shift shift = new Shift();
            Shift shift2 = otherHolder.getShift(i);
            shift.setName(shift2.getName());
            shift.setShift(shift2.getShift());
            holder.add(shift);
        }
    }

    public void removeShift(int index) {
        holder.remove(index);
    }

    public void addShift(Shift shift){
        holder.add(shift);
    }
    /**
     * Returns null for an index at or past the end.
     */
    public Shift getShift (int index){
        Shift shift = null;
        if (index >= holder.size())
            shift = null;
        else
            shift = holder.get(index);
        return shift;
    }
    public int getCount(){
        return holder.size();
    }
    public void clear(){
        holder.clear();
    }

    public void saveData(DataOutputStream dos) throws IOException {


        dos.writeInt(holder.size());
        for (int i =0; i < holder.size(); i++){
            Shift shift = holder.get(i);
            if (shift != null){
                shift.saveData(dos);
            }
        }
    }

    public void clearData() {
        holder.clear();
    }

    /**
     * The list is cleared first, so a failed entry leaves only the shifts read before it and
     * throws IOException.
     */
    public void loadData(DataInputStream din) throws IOException {

        holder.clear();

        int size = din.readInt();
        for (int i =0; i < size; i++){
            Shift shift = new Shift();
            boolean okay = shift.loadData(din);
            if (!okay) throw  new IOException();
            holder.add(shift);
        }
    }

    /**
     * Drops the shared reference; the next getHolder call creates a new empty holder.
     */
    public void releaseResources() {
        shiftHolder = null;
    }
}
