package com.lanratra.ibraceletplus.ccband;

/**
 * As a compile-time constant, false lets every check on LOG skip debug logging with no cost at run
 * time.
 */
class MyDebug {
    // turn on debug logging?
    final static boolean LOG = false;
}
