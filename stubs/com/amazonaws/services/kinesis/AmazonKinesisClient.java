/*
 * Stand-in for the Amazon Kinesis client, which no registry serves beside aws-android-sdk-core.
 * It does the stream's part in this process and never goes to the network or asks the
 * credentials provider: each record goes to a shard picked from its partition key, gets the next
 * sequence number of that shard, and its bytes are written to
 * <java.io.tmpdir>/kinesis/<stream>/<shard>-<sequence number>, so a run can read back, in order,
 * what was sent.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AmazonKinesisClient {
    private static final int SHARD_COUNT = 2;
    private String endpoint;

    /**
     * The credentials provider is ignored here, while the real client signs every request with it.
     */
    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * As the service does, the MD5 of the partition key, read as a number, falls into one of
     * the shards' equal ranges.
     */
    private static String shardOf(String partitionKey) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(partitionKey.getBytes(StandardCharsets.UTF_8));
            return String.format("shardId-%012d", (hash[0] & 0xff) * SHARD_COUNT / 256);
        } catch (NoSuchAlgorithmException e) {
            throw new AmazonClientException("MD5 unavailable", e);
        }
    }

    public PutRecordResult putRecord(PutRecordRequest request) {
        String shardId = shardOf(request.getPartitionKey());
        File stream = new File(new File(System.getProperty("java.io.tmpdir"), "kinesis"), request.getStreamName());
        synchronized (AmazonKinesisClient.class) {
            if (!stream.isDirectory() && !stream.mkdirs()) {
                throw new AmazonClientException("Unable to execute HTTP request: stream " + stream + " can't be opened at " + endpoint);
            }
            long sequenceNumber = 0;
            String[] stored = stream.list();
            for (String name : stored == null ? new String[0] : stored) {
                if (name.startsWith(shardId + "-")) {
                    sequenceNumber = Math.max(sequenceNumber, Long.parseLong(name.substring(shardId.length() + 1)));
                }
            }
            // Numbers here run 1, 2, 3 per shard; the service's only increase, with gaps between
            // them.
            sequenceNumber++;

            ByteBuffer data = request.getData().duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            try (FileOutputStream out = new FileOutputStream(new File(stream, String.format("%s-%020d", shardId, sequenceNumber)))) {
                out.write(bytes);
            } catch (IOException e) {
                throw new AmazonClientException("Unable to execute HTTP request: " + e, e);
            }
            return new PutRecordResult(shardId, String.format("%020d", sequenceNumber));
        }
    }
}
