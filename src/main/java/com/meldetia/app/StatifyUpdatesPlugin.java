/*
 * The Capacitor plugin named StatifyUpdates that MainActivity registers. The page calls no method
 * of it; the web bundle itself is updated through StatifyFrontend.
 */
package com.meldetia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StatifyUpdates")
public class StatifyUpdatesPlugin extends Plugin {}
