package com.apptimize;

import java.util.List;

/**
 * The owner of tracked view nodes: a screen root or a view node.
 */
public interface ParentNode {
    /** The layout state its children resolve theirs from. */
    ViewState getState();

    /** Its path from the screen down, as a new list the caller may extend. */
    List<Comparison> collectPaths();
}
