// Stand-in for GenXDM: a ContentHandler that builds nodes from the events it receives.
package org.genxdm.io;

import java.util.List;

public interface FragmentBuilder<N> extends ContentHandler {
    N getNode();

    List<N> getNodes();

    void reset();
}
