/*
 * Fixed-size chunk of pooled frame nodes, built as a singly linked stack through each node's n
 * field and chained to other chunks through its own n.
 */
package com.welbezo.bugtale.agent.a.tvm.f.v2.m;

import com.welbezo.bugtale.agent.a.tvm.f.v2.AT;
import com.welbezo.bugtale.agent.tvm.frame.v2.pool.FON;

public class FCN
{
    /**
     * Number of objects that can be located within an individual chunk.
     */
    public static final int MAX_OBJECTS = 10;

    /**
     * The head element in the chunk.
     */
    public FON h;

    /**
     * The next chunk in the linked list.
     */
    public FCN n;

    /**
     * Creates a new chunk holding <code>MAX_OBJECTS</code> linked nodes
     * of the specified type.
     */
    public FCN(final AT ft)
    {
        FON h = null;
        // Each new node is pushed in front, so h ends up as the last node created.
        for (int i=0; i < MAX_OBJECTS; i++)
        {
            final FON obj = AT.newInstance(ft);
            obj.n = h;
            h = obj;
        }

        this.h = h;
        this.n = null;
    }

    public FON allocate()
    {
        // Returns null once all MAX_OBJECTS nodes have been taken.
        if (h == null) return null;
        final FON retval = h;
        h = h.n;
        return retval;
    }
}
