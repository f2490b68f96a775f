// Stand-in for GenXDM: a source that writes its content as XML events to a ContentHandler.
package org.genxdm.io;

import org.genxdm.exceptions.GenXDMException;

public interface ContentGenerator {
    boolean isElement();

    void write(ContentHandler handler) throws GenXDMException;
}
