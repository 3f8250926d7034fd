/*
 * Three medal ranks, declared in the order gold, silver, bronze.
 */
package com;

public enum Medal {
    GOLD, SILVER, BRONZE
}
