package com.dorralin.mlops.common.spooler.filesystem;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

/**
 * Orders spool files by the number in their extension, so fs_spool.2 comes before fs_spool.10.
 */
public final class SpoolFileComparator {
    public static final Comparator<File> FS_SPOOLER_COMPARATOR =
            Comparator.comparingLong(file -> Long.parseLong(FilenameUtils.getExtension(file.getName())));

    private SpoolFileComparator() {
    }
}
