/*
 * Stand-in for the Kinesis put result (see AmazonKinesisClient): where a record was stored.
 */
package com.amazonaws.services.kinesis.model;

public class PutRecordResult {
    private final String shardId;
    private final String sequenceNumber;

    public PutRecordResult(String shardId, String sequenceNumber) {
        this.shardId = shardId;
        this.sequenceNumber = sequenceNumber;
    }

    public String getShardId() {
        return shardId;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }
}
