package unnamed;

public final class DetailedException extends BaseException {
    public final String message;

    public DetailedException(String message, String details) {
        // Details are appended on a new line only when non-null and not blank. Otherwise the
        // message stays unchanged.
        this(message.concat(details != null && !StringSlicer.isBlank(details) ? "\n".concat(details) : ""));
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
