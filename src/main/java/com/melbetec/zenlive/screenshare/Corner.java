/*
 * Names the four corners of a rectangle by compass direction.
 */
package com.melbetec.zenlive.screenshare;

/**
 * Corner.
 */
enum Corner {
   NORTHWEST, NORTHEAST, SOUTHEAST, SOUTHWEST
};
