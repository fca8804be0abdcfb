package com.apptimize;

class ConfigHolder {
    public Task config;
    public volatile boolean initialized = false;

    ConfigHolder(Task config) {
        this.config = config;
    }
}
