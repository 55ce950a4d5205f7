/*
 * Closed set of states a file transfer can be in. Idle, Started, Completed and Cancelled hold no
 * data, so each is a single shared INSTANCE and can be compared by identity. Success carries a
 * file and Failure carries the throwable that ended the transfer.
 */
package app.transfer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public abstract class TransferState {
    /**
     * Subclasses reach the private constructor through this one by passing null for the marker,
     * which is otherwise unused.
     */
    public TransferState(DefaultConstructorMarker constructorMarker) {
        this();
    }

    private TransferState() {
    }

    public static final class Idle extends TransferState {
        public static final Idle INSTANCE = new Idle();

        private Idle() {
            super(null);
        }
    }

    public static final class Started extends TransferState {
        public static final Started INSTANCE = new Started();

        private Started() {
            super(null);
        }
    }

    public static final class Success extends TransferState {
        private final File file;

        public Success(File file) {
            super(null);
            Intrinsics.checkNotNullParameter(file, "file");
            this.file = file;
        }
    }

    public static final class Failure extends TransferState {
        private final Throwable throwable;

        public Failure(Throwable throwable) {
            super(null);
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            this.throwable = throwable;
        }
    }

    public static final class Completed extends TransferState {
        public static final Completed INSTANCE = new Completed();

        private Completed() {
            super(null);
        }
    }

    public static final class Cancelled extends TransferState {
        public static final Cancelled INSTANCE = new Cancelled();

        private Cancelled() {
            super(null);
        }
    }
}
