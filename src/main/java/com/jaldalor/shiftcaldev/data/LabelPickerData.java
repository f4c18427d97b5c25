/*
 * Carries one label's id, text, count and colour for a picker, plus a drawing position whose y
 * value slides toward a destination. setDrawY places it with no motion, while setCurrentY, setNewY
 * and setOffsetY open a gap between current and destination that move closes frame by frame;
 * isMoving reports whether a gap remains.
 */
package com.jaldalor.shiftcaldev.data;

import android.graphics.Color;

public class LabelPickerData {
    private int id;
    private String label;
    private int count;
    private int colour;
    private float currentX, currentY;
    private float destinationY;
    private final float SPEED = 5f;
    private float textScale;
    private boolean chosen = false;

    public LabelPickerData(){
        count = 0;
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getId(){
        return id;
    }
    /**
     * s must not be null, and getLabel likewise needs a label to have been set.
     */
    public void setLabel (String s){
        label = s.toString();
    }
    public String getLabel(){
        return label.toString();
    }
    public void setCount(int i){
        count = i;
    }
    public int getCount(){
        return count;
    }
    public void setColour(int red, int green, int blue) {

        // Builds a fully opaque colour from channel values in the 0 to 255 range.
        colour = Color.argb(255, red, green, blue);

    }
    public void setColour(int colour){
        this.colour = colour;
    }
    public int getColour(){
        return colour;
    }

    public boolean isMoving(){
        return (currentY != destinationY);
    }


    public float getDrawX(){
        return currentX;
    }
    public void setDrawX(float x){
        this.currentX = x;
    }
    public float getDrawY(){
        return currentY;
    }

    public void setDrawY(float y){
        this.currentY = y;
        destinationY = y;
    }
    public void setCurrentY(float y){
        this.currentY = y;
    }

    /**
     * Steps currentY toward destinationY by deltaTime times width, clamping so it never
     * overshoots. Example: currentY 0, destination 10, deltaTime 0.5 and width 30 give a step of
     * 15, which passes 10 and is clamped to 10.
     */
    public void move(float deltaTime, float width){
        float amountToMove = deltaTime*width;
        if (destinationY > currentY){
            currentY += amountToMove;
            if (destinationY <currentY){
                currentY = destinationY;
            }
        } else if (destinationY < currentY){
            currentY -= amountToMove;
            if (destinationY > currentY){
                currentY = destinationY;
            }
        }
    }

    /**
     * Adds to the destination rather than replacing it, so repeated calls accumulate.
     */
    public void setOffsetY(float y) {
        destinationY += y;
    }

    public void setNewY(float y){

        this.destinationY = y;
    }

    public void setTextScale(float scale){
        this.textScale = scale;
    }

    public float getTextScale() {
        return textScale;
    }

    public void setChosen(boolean bool) {
        this.chosen = bool;
    }

    public boolean isChosen() {
        return chosen;
    }
}
