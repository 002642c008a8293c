/*
 * Signals a batch start or stop that failed partway, keeping the count of nodes already processed.
 */
package fr.talvator.vertx.consul.test.utils;

public class PartiallyProcessedException extends RuntimeException {
    private final int nodeCount;

    public PartiallyProcessedException(String message, Throwable cause, int nodeCount) {
        super(message, cause);
        this.nodeCount = nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
