package PrileZo;

/**
 * Base of the callbacks that pass the TLS layer's certificate events on to a target.
 */
abstract class CertificateCallbackAdapter implements CertificateCallback {
    protected final CallbackTarget target;
    protected final Object parent;

    CertificateCallbackAdapter(CallbackTarget target, Object parent) {
        this.target = target;
        this.parent = parent;
    }
}
