/*
 * Stand-in for the Kinesis put request (see AmazonKinesisClient): the stream, the data and the
 * partition key of one record.
 */
package com.amazonaws.services.kinesis.model;

import java.nio.ByteBuffer;

public class PutRecordRequest {
    private String streamName;
    private ByteBuffer data;
    private String partitionKey;

    public PutRecordRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public PutRecordRequest withData(ByteBuffer data) {
        this.data = data;
        return this;
    }

    public PutRecordRequest withPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
        return this;
    }

    public String getStreamName() {
        return streamName;
    }

    public ByteBuffer getData() {
        return data;
    }

    public String getPartitionKey() {
        return partitionKey;
    }
}
