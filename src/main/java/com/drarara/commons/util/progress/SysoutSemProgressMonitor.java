package com.drarara.commons.util.progress;

/**
 * The console progress monitor; it prints nothing, as no progress is reported to monitors yet.
 */
public class SysoutSemProgressMonitor implements ISemProgressMonitor {
}
