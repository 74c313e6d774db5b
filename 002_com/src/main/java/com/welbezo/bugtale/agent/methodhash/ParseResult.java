/*
 * Output of RuntimeHashParser: the instruction index found (-1 when none), and a MethodHash list
 * when method hashes were requested.
 */
package com.welbezo.bugtale.agent.methodhash;

import java.util.List;

/**
 * ParseResult - Result object returned by RuntimeHashParser.parseMethodHashes().
 */
public class ParseResult {

    public int originalInsnIndex;
    public List methodsHashes;

    public int getOriginalInsnIndex() {
        return originalInsnIndex;
    }

    public MethodHash[] getMethodHashes() {
        // The list is null when hashes were not collected; an empty array is returned then, so
        // callers never receive null.
        if (methodsHashes == null) {
            return new MethodHash[0];
        }
        return (MethodHash[]) methodsHashes.toArray(new MethodHash[methodsHashes.size()]);
    }
}
