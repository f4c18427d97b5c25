/*
 * One calendar shared with this account, parsed by CloudList from a "slot,name,owner" entry: the
 * owner's cloud slot, the calendar's name and the owner's account. An item starts shown.
 */
package com.jaldalor.shiftcaldev.data;

public class SharedCloudItem {

    private int slot;
    private String name;
    private String owner;
    private boolean shown = true;

    public SharedCloudItem(int slot, String name, String owner) {
        this.slot = slot;
        this.name = name;
        this.owner = owner;
    }

    public int getSlot() {
        return slot;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isShown() {
        return shown;
    }
}
