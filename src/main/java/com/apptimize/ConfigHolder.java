package com.apptimize;

class ConfigHolder {
    public Task task;
    public volatile boolean done = false;

    ConfigHolder(Task config) {
        this.task = config;
    }
}
