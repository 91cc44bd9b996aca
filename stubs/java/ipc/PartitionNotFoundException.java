/*
 * Stand-in for the partition naming server's client library: thrown when a partition isn't
 * running. See Partition.
 */
package ipc;

public class PartitionNotFoundException extends Exception {

    public PartitionNotFoundException(String message) {
        super(message);
    }
}
