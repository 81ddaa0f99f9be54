/*
 * A plain record of one account's profile and counters with a binary form for storage. toBytes
 * writes four strings, six ints and a flag through DataOutputStream, and readFrom takes them back
 * through ByteReader. DataOutputStream and ByteBuffer are both big-endian by default, so the bytes
 * line up as long as both methods keep the same field order.
 */
package com.dataeye.model;

import com.dataeye.codec.ByteReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One account as IdentityManager keeps it. toBytes and readFrom write and read the fields in the
 * same order; a string is its UTF-8 length (-1 for null) and bytes.
 */
public class Account {
    public String accountId;
    public String nickname;
    public String serverId;
    public String tags;
    public int level;
    public int vipLevel;
    public int status;
    public int rank;
    public int payAmount;
    public int score;
    /**
     * Set true on accounts made by IdentityManager.switchAccount, as the tests check.
     */
    public boolean custom;

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeString(out, accountId);
            writeString(out, nickname);
            writeString(out, serverId);
            writeString(out, tags);
            out.writeInt(level);
            out.writeInt(vipLevel);
            out.writeInt(status);
            out.writeInt(rank);
            out.writeInt(payAmount);
            out.writeInt(score);
            // writeBoolean writes one byte, 1 or 0, which readBoolean turns back by testing for
            // nonzero.
            out.writeBoolean(custom);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw on write, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public void readFrom(ByteReader reader) {
        accountId = reader.readString();
        nickname = reader.readString();
        serverId = reader.readString();
        tags = reader.readString();
        level = reader.readInt();
        vipLevel = reader.readInt();
        status = reader.readInt();
        rank = reader.readInt();
        payAmount = reader.readInt();
        score = reader.readInt();
        custom = reader.readBoolean();
    }

    /**
     * Example: "ab" becomes 00 00 00 02 61 62, six bytes; null becomes FF FF FF FF, which
     * readString maps back to null.
     */
    private static void writeString(DataOutputStream out, String str) throws IOException {
        if (str == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
