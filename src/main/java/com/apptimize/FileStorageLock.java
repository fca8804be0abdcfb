/*
 * Pairs a ReentrantLock for this process's threads with a java.nio FileLock on the file for other
 * processes. Only a thread's outermost lock opens the channel and takes the file lock, and only
 * the matching outermost unlock releases them. Nested lock and unlock calls therefore cost little,
 * but they must balance.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock over a file, held across the app's processes; the threads of this process take it one at a time.
 */
class FileStorageLock extends StorageLock {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private FileChannel channel;
    private FileLock fileLock;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        threadLock.lock();
        // This is a nested lock by the thread that already holds the file lock, so only the hold
        // count grows.
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            fileLock = channel.lock();
        } catch (IOException | RuntimeException e) {
            // On failure the channel is closed and the thread lock is given back, so a failed lock
            // leaves nothing held and the caller sees the error.
            if (channel != null) {
                channel.close();
                channel = null;
            }
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        try {
            // A hold count of 1 means this is the outermost unlock; the channel is closed even if
            // release throws.
            if (threadLock.getHoldCount() == 1) {
                try {
                    fileLock.release();
                } finally {
                    channel.close();
                    channel = null;
                    fileLock = null;
                }
            }
        } finally {
            threadLock.unlock();
        }
    }
}
