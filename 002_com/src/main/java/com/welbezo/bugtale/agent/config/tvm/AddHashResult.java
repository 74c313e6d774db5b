/*
 * Outcome of HS storing a hash in a thread's stats array.
 */
package com.welbezo.bugtale.agent.config.tvm;

enum AddHashResult {
    FOUND,
    ADDED,
    WAS_NOT_HANDLED
}
