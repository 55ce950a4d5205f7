/*
 * Serializable value naming a file to transfer, compared by file name alone, so two instances with
 * the same name count as equal.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Transferfile implements Serializable {
    private final String fileName;

    public Transferfile(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.fileName = fileName;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Transferfile)) {
            return false;
        }
        Transferfile transferFile = (Transferfile) other;
        return Intrinsics.areEqual(this.fileName, transferFile.fileName);
    }

    /**
     * Hashes the same field that equals compares, so equal instances always share a hash code.
     */
    public final int hashCode() {
        return this.fileName.hashCode();
    }

    public final String toString() {
        return "Transferfile(fileName=" + this.fileName + ")";
    }
}
