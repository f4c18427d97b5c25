/*
 * Holds picker entries in display order, with lookup and reordering that tolerate indexes past the
 * end.
 */
package com.jaldalor.shiftcaldev.data;

import java.util.ArrayList;
import java.util.List;

public class LabelPickerDataHolder {

    List<LabelPickerData> list;

    public LabelPickerDataHolder(){
        list = new ArrayList<LabelPickerData>();
    }




    public void addLabel(LabelPickerData label) {
        list.add(label);
    }
    /**
     * Does nothing when to is not below the size; otherwise removes the entry at from and inserts
     * the given label at to.
     */
    public void moveLabel(LabelPickerData label, int from, int to) {
        if (to < list.size()) {
            list.remove(from);
            list.add(to, label);
        }
    }


    /**
     * Returns null for an index at or past the end; a negative index still throws.
     */
    public LabelPickerData getLabel(int index){
        LabelPickerData label = null;
        if (index >= list.size())
            label = null;
        else
            label = list.get(index);
        return label;
    }
    public int getCount(){
        return list.size();
    }
    public void clear(){
        list.clear();
    }
    public void remove(int index){
        list.remove(index);
    }
}
