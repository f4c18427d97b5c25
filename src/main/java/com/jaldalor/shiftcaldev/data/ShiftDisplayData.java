/*
 * Tracks how one shift entry is drawn: position, label, colour, text scale and an alpha that fades
 * in or out over time. appear and disappear start a fade, animate advances it by elapsed time, and
 * disappeared lets the caller see once that a fade-out finished. animating also counts a current
 * position that differs from its destination, though animate changes only alpha.
 */
package com.jaldalor.shiftcaldev.data;

public class ShiftDisplayData {

    /**
     * Alpha change per unit of deltaTime.
     */
    final float rate = 720f;
    boolean disappeared = false;
    float textScale = 1f;

    int id = 0;
    /**
     * 1 while fading in, -1 while fading out, 0 when still.
     */
    int alphaDir = 0;
    int currentX = 0;
    int currentY = 0;
    int destinationX = 0;
    int destinationY = 0;
    int alpha = 255;
    int red = 0;
    int green = 0;
    int blue = 0;
    int colour = 0;
    String label = "";

    public ShiftDisplayData(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getCurrentX() {
        return currentX;
    }

    public void setCurrent(int x, int y) {
        this.currentX = x;
        this.currentY = y;
    }

    public int getCurrentY() {
        return currentY;
    }

    public int getDestinationX() {
        return destinationX;
    }

    public void setDestination(int x, int y) {
        this.destinationX = x;
        this.destinationY = y;
    }

    public int getDestinationY() {
        return destinationY;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getColour() {
        return colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public void setTextScale(float scale){
        this.textScale = scale;
    }
    public float getTextScale() {
        return textScale;
    }
    public void appear(){
        alpha = 50;
        alphaDir = 1;
    }
    public boolean animating (){
        boolean animating = false;
        if (alphaDir != 0 || destinationX != currentX || destinationY != currentY){
            animating = true;
        }

        return animating;
    }
    public void animate(float deltaTime){
        //appear
        if (alphaDir == 1){
            // The compound assignment truncates to int. Example: from 50 with deltaTime 0.1, alpha
            // rises by 72 to 122, then 194, then 266, which is clamped to 255 and ends the fade.
            alpha += deltaTime*rate;
            if (alpha >= 255) {
                alpha = 255;
                alphaDir = 0;
            }
        }
        //disappear
        if (alphaDir == -1){
            alpha -= deltaTime*rate;
            // Reaching 0 raises the disappeared flag for a single read.
            if(alpha <=0){
                alpha = 0;
                alphaDir = 0;
                disappeared = true;
            }
        }

    }
    public void disappear(){
        alphaDir = -1;
    }

    /**
     * Returns true once per completed fade-out, then resets the flag.
     */
    public boolean disappeared(){
        boolean disappeared = false;
        if (this.disappeared){
            disappeared = true;
            this.disappeared = false;
        }
        return disappeared;
    }
    public boolean disappearing(){
        if (alphaDir == -1)
            return true;
        else
            return false;
    }
}
