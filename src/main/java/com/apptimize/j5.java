package com.apptimize;

/**
 * Takes the source of the current targeting state (the DataStore's, see {@link DataStore#a(j5)}).
 */
interface j5 {
    void a(ConfigProvider provider);
}
