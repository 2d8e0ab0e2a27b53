package com.norvatro.shopmanagementalldata;

/**
 * Point
 * 
 * wrapper for float x/y
 * 
 */
class Point {
    float x, y;
    @Override
    public String toString() {
        return x + ", " + y;
    }
}
