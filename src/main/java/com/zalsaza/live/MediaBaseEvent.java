package com.zalsaza.live;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the events in MediaEvent. The native layer sends an event as little-endian bytes: a
 * header holding the event type, then the event's fields, which each subclass pops in wire order
 * after super.unmarshall has consumed the header.
 */
public class MediaBaseEvent {
    public int mEvtType = 0;
    private ByteBuffer mBuffer = null;

    public void unmarshall(byte[] data) {
        mBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        mEvtType = popInt();
    }

    protected int popInt() {
        return mBuffer.getInt();
    }

    protected long popInt64() {
        return mBuffer.getLong();
    }

    protected short popShort() {
        return mBuffer.getShort();
    }

    /**
     * A 32-bit byte count followed by that many bytes.
     */
    protected byte[] popBytes32() {
        byte[] bytes = new byte[popInt()];
        mBuffer.get(bytes);
        return bytes;
    }
}
