/*
 * Captures the generic type List<? extends Entry> so Gson can parse JSON into that list type.
 */
package io.keepalive.android;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import unnamed.Entry;

/**
 * The empty body is enough because TypeToken reads the type argument from this subclass's declared
 * supertype.
 */
public final class AcknowledgeAreYouThere$acknowledge$$inlined$loadJSONSharedPreference$1
        extends TypeToken<List<? extends Entry>> {
}
