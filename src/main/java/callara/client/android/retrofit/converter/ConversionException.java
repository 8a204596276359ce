package callara.client.android.retrofit.converter;

/** An answer body that could not be read as the expected type. */
public class ConversionException extends Exception {

    public ConversionException(Throwable cause) {
        super(cause);
    }
}
