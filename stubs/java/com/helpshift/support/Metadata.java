/* Stand-in for the Helpshift SDK (not served by any registry): the custom metadata and tags sent with a FAQ request. */
package com.helpshift.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata {

    private final Map<String, Object> customMetadata;
    private final String[] tags;

    public Metadata(Map<String, Object> customMetadata, String[] tags) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        if (customMetadata != null) {
            copy.putAll(customMetadata);
        }
        this.customMetadata = Collections.unmodifiableMap(copy);
        this.tags = tags != null ? tags.clone() : new String[0];
    }

    public Map<String, Object> getCustomMetadata() {
        return customMetadata;
    }

    public String[] getTags() {
        return tags.clone();
    }

    @Override
    public String toString() {
        return "metadata=" + customMetadata + ", tags=" + Arrays.toString(tags);
    }
}
