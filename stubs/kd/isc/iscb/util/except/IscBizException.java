// Replaces the base library (kd.isc.iscb), which cannot be had here: a business error.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
