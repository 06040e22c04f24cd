package res;

import com.zenmevik.R;

// Colour resource ids.
public abstract class ColorIds {
    public static int status_error = R.color.status_error;
    public static int status_success = R.color.status_success;
}
