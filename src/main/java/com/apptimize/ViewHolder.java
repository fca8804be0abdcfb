package com.apptimize;

/**
 * The item a ViewBinder binds.
 */
public class ViewHolder {
}
