package unnamed;

import kotlin.text.StringsKt;

public final class DetailedException extends RuntimeException {
    /**
     * Holds the combined text that getMessage returns.
     */
    public final String message;

    public DetailedException(String message, String details) {
        // Details are appended on a new line only when they are non-null and not blank; for
        // message "Failed" with details "  ", the result is just "Failed".
        this(message.concat(details != null && !StringsKt.isBlank(details) ? "\n".concat(details) : ""));
    }

    @Override
    public final String getMessage() {
        return this.message;
    }

    public DetailedException(String message) {
        super(message);
        this.message = message;
    }
}
