package com.tordenor.pojo;

/**
 * Placeholder type: only declared as a list element type, with no members used.
 */
public class Friend {

}
