/*
 * Concrete, empty FON subclass, usable where the abstract type cannot be instantiated.
 */
package com.welbezo.bugtale.agent.tvm.frame.v2.pool;

public class DummyFON extends FON {
}
