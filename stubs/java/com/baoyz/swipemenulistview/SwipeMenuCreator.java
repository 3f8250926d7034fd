/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves.
 * Fills the swipe menu of a row; called once for each menu the list builds.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
