/*
 * Holds a list of ReviewItem objects in the field ts, read and replaced through one getter and
 * setter.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.ReviewItem;

public class TSLessonResponse extends AbstractResponse {
    private List<ReviewItem> ts;

    public List<ReviewItem> getTs() {
        return ts;
    }

    public void setTs(List<ReviewItem> ts) {
        this.ts = ts;
    }
}
