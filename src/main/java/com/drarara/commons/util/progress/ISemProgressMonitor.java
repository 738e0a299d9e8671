package com.drarara.commons.util.progress;

/**
 * Receives the progress of a long task. The Data Pump runner takes one but reports nothing to it
 * yet, so no callback is defined.
 */
public interface ISemProgressMonitor {
}
