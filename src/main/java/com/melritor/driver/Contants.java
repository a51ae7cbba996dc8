package com.melritor.driver;

/**
 * Implemented by the drivers; it holds the constants that callers read from a driver.
 */
public interface Contants {
}
