/*
 * Stand-in for Fresco 0.9.0's NativeMemoryChunk, whose native "memchunk" library is built for
 * Android only: the same class with the memory held in a byte array, so that Fresco's image
 * pipeline runs on the JVM under Robolectric. Only the members Fresco calls. build-android.sh
 * leaves the AAR's class out, so this one is compiled into target/classes.
 */
package com.facebook.imagepipeline.memory;

import java.io.Closeable;

public class NativeMemoryChunk implements Closeable {
    private final int mSize;
    private byte[] mBytes;

    public NativeMemoryChunk(int size) {
        mSize = size;
        mBytes = new byte[size];
    }

    public NativeMemoryChunk() {
        this(0);
    }

    @Override
    public synchronized void close() {
        mBytes = null;
    }

    public synchronized boolean isClosed() {
        return mBytes == null;
    }

    public int getSize() {
        return mSize;
    }

    /** Writes as many of the count bytes as fit after chunkOffset and returns how many that was. */
    public synchronized int write(int chunkOffset, byte[] byteArray, int byteArrayOffset, int count) {
        int actual = Math.min(count, mSize - chunkOffset);
        System.arraycopy(byteArray, byteArrayOffset, bytes(), chunkOffset, actual);
        return actual;
    }

    /** Reads as many of the count bytes as there are after chunkOffset and returns how many that was. */
    public synchronized int read(int chunkOffset, byte[] byteArray, int byteArrayOffset, int count) {
        int actual = Math.min(count, mSize - chunkOffset);
        System.arraycopy(bytes(), chunkOffset, byteArray, byteArrayOffset, actual);
        return actual;
    }

    public synchronized byte read(int offset) {
        return bytes()[offset];
    }

    /** Copies up to count bytes from offset to the other chunk at otherOffset, as many as both hold. */
    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        int actual = Math.min(count, Math.min(mSize - offset, other.mSize - otherOffset));
        synchronized (this) {
            synchronized (other) {
                System.arraycopy(bytes(), offset, other.bytes(), otherOffset, actual);
            }
        }
    }

    /** The memory is a Java array here: there is no native address. */
    public long getNativePtr() {
        return 0;
    }

    private byte[] bytes() {
        if (mBytes == null) {
            throw new IllegalStateException("closed");
        }
        return mBytes;
    }
}
