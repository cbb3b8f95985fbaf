/*
 * Value type holding a list of file names, compared and hashed by that list alone.
 */
package com.prireto.bestbfcli.n.b;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FilesToDownload {

    private List<String> files;

    public FilesToDownload() {
    }

    public final List<String> getFiles() {
        return this.files;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when it is the same object, or another FilesToDownload whose lists are equal; two
        // null lists also count as equal.
        if (this != other) {
            if (other instanceof FilesToDownload) {
                FilesToDownload filesToDownload = (FilesToDownload) other;
                if (Intrinsics.areEqual(files, filesToDownload.files)) {
                    return true;
                }

            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null list hashes to 0, matching the null-equals-null rule in equals.
        return this.files != null ? this.files.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FilesToDownload(files=" + files + ")";
    }
}
