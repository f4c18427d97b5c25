/*
 * Represents a named sequence of integer items and moves it to and from a data stream. saveData
 * writes the items through Utils and then the name, and loadData reads them back in that same
 * order.
 */
package com.jaldalor.shiftcaldev.data;

import com.jaldalor.shiftcaldev.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Shift {
    private ArrayList<Integer> shift;
    private String name;

    public Shift(){
        shift = new ArrayList<Integer>();
        name = "";
    }

    public String getName(){
        return name;
    }
    public int getShiftItem(int index){
        return shift.get(index);
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Appends to the current items rather than replacing them; the elements of the passed list are
     * added into this list.
     */
    public void setShift(ArrayList<Integer> shift) {
        this.shift.addAll(shift);
    }
    public void addShiftItem(int shiftItem){
        this.shift.add(shiftItem);
    }
    public void addShiftItem(int index, int shiftItem){
        this.shift.add(index, shiftItem);
    }

    /**
     * Returns the live list, so changes made by the caller affect this shift.
     */
    public ArrayList<Integer> getShift() {
        return shift;
    }

    public int getSize(){
        return shift.size();
    }

    public void saveData(DataOutputStream dos) throws IOException {
        Utils.writeIntListToFile(dos, shift);
        // A null name is stored as an empty string, since writeUTF cannot take null.
        if (name == null){
            dos.writeUTF("");
        } else {
            dos.writeUTF(name);

        }
    }

    public boolean loadData(DataInputStream din) throws IOException {
        boolean successful = true;

        // A null result from Utils marks failure; the name is then not read and false is returned.
        shift = Utils.getIntListFromFile(din);
        if (shift == null){
            successful = false;
        } else {
            name = din.readUTF();
        }
        return successful;

    }

    /**
     * Every item equal to id is set to 0; other items and the size stay the same.
     */
    public void removeLabel(int id) {
        for (int i = 0; i < shift.size(); i++) {
            if (shift.get(i).intValue() == id){
                shift.set(i, 0);
            }

        }
    }
}
