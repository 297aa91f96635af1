/*
 * Holds an ordered list of filters, the frame they work on and a link to the chain that runs next,
 * so chains form a singly linked pipeline. Subclasses define process, and the services read the
 * filters by index and pass the frame along through nextChain.
 */
package com.teltario.camera2.postprocess.chain;

import com.teltario.camera2.capture.frame.FrameInfo;

import java.util.ArrayList;

public abstract class FilterChain {

    protected ArrayList<Filter> filters = new ArrayList<Filter>();
    protected FilterChain nextChain;
    protected FrameInfo frame;

    public int getFilterCount() {
        return this.filters.size();
    }

    public Filter getFilter(int index) {
        return filters.get(index);
    }

    public abstract boolean process(FrameInfo frame);

    public void setNextChain(FilterChain nextChain) {
        this.nextChain = nextChain;
    }

    public boolean addFilter(Filter filter) {
        return this.filters.add(filter);
    }

    public FilterChain getNextChain() {
        return this.nextChain;
    }

    public void setFrame(FrameInfo frame) {
        this.frame = frame;
    }

    public FrameInfo getFrame() {
        return this.frame;
    }
}
