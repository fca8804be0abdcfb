package com.apptimize;

import java.io.Serializable;

/** A filter that narrows a tagged request. */
public interface Filter extends Serializable {
}
