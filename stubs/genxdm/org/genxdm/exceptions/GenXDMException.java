// Stand-in for GenXDM: the unchecked exception its event and schema interfaces throw.
package org.genxdm.exceptions;

public class GenXDMException extends RuntimeException {
    public GenXDMException(String message) {
        super(message);
    }

    public GenXDMException(Throwable cause) {
        super(cause);
    }
}
