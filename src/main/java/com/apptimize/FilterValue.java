package com.apptimize;

import java.io.Serializable;

/** A value a priority or targeting record carries. */
public interface FilterValue extends Serializable {
}
