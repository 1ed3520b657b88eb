/*
 * Computes the minimum width of an audio message bubble from its length, as a multiple of a base
 * width.
 */
package com.baidu.android.imbclient.adapters.item;

public class AdapterUtil {

    /**
     * Widths rise from base up to 2.9×base. Below 10 the width grows linearly: length 5 with base
     * 100 gives (1+0.5)×100 = 150, and 10–19 gives 200. The last step only catches 50–60, since
     * lower values are taken by earlier branches. Zero, negative lengths and lengths over 60 fall
     * back to base.
     */
    public static int getMinWidth(float base, int audioLen) {
        int width;        
        if (audioLen > 0 && audioLen < 10) {
            width = (int)((1 + audioLen / 10.00f) * base);
        } else if (audioLen >= 10 && audioLen < 20) {
            width = (int)(2 * base);
        } else if (audioLen >= 20 && audioLen < 30) {
            width = (int)(2.3 * base); 
        } else if (audioLen >= 30 && audioLen < 40) {
            width = (int)(2.5 * base); 
        } else if (audioLen >= 40 && audioLen < 50) {
            width = (int)(2.7 * base); 
        } else if (audioLen >= 10 && audioLen <= 60) {
            width = (int)(2.9 * base); 
        } else {
            width = (int) base;
        }        
        return width ;
    }
}
