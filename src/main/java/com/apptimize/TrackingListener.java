/*
 * In-process transport: forward and broadcast calls are built as hub messages and handed straight
 * to the agent. The session is stored and enabled on startSession, and shutdown only switches the
 * status to stopped.
 */
package com.apptimize;

/**
 * The transport of an agent that has not been started: this process is the whole app, so the calls go straight to
 * the agent's own client.
 */
class TrackingListener extends Transport {
    private final ApptimizeAgent agent;
    private Session session;
    private boolean stopped;

    TrackingListener(ApptimizeAgent agent) {
        this.agent = agent;
    }

    @Override
    void start() {
    }

    @Override
    void forwardCall(String key, String event, long version, Object[] args) {
        // The message is built with what 2 and sent to this agent, which plays the owner.
        agent.sendMessage(call(2, key, event, version, args));
    }

    @Override
    void broadcastCall(String key, String event, long version, Object[] args) {
        agent.forwardMessage(call(3, key, event, version, args));
    }

    @Override
    void submit(Session session) {
        this.session = session;
    }

    @Override
    void startSession() {
        // No other process can hold the session
        if (session != null) {
            // A session submitted after this call is not enabled until startSession runs again.
            session.onEnabled();
        }
    }

    @Override
    void stopSession() {
    }

    @Override
    int getStatus() {
        return stopped ? STOPPED : CONNECTED;
    }

    @Override
    void shutdown() {
        stopped = true;
    }
}
