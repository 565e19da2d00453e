// Stand-in for the JPush push SDK's interface class: the push service here is plain and only keeps
// the tags it was given (getTags), answering every setTags with success.
package cn.jpush.android.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static Set<String> tags = Collections.emptySet();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        tags = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
        if (callback != null) {
            callback.gotResult(0, null, tags);
        }
    }

    /** Drops invalid tags: a valid tag is 1..40 bytes of letters, digits and _@!#$&*+=.| */
    public static Set<String> filterValidTags(Set<String> tagSet) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tagSet) {
            if (tag != null && tag.matches("[\\p{L}\\p{N}_@!#$&*+=.|]+")
                    && tag.getBytes(StandardCharsets.UTF_8).length <= 40) {
                valid.add(tag);
            }
        }
        return valid;
    }

    /** The tags last given to setTags. */
    public static Set<String> getTags() {
        return tags;
    }
}
