package com.apptimize;

import java.io.Serializable;

/** The owner of a record a builder makes; kept with the (serializable) builder. */
public interface Owner extends Serializable {
}
