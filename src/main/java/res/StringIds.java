package res;

import com.zenmevik.R;

// String resource ids.
public abstract class StringIds {
    public static int url_privacy_policy = R.string.url_privacy_policy;
}
