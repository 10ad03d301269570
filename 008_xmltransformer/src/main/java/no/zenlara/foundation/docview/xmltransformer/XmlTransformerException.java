/*
 * An IOException subclass, so callers handling IOException also catch it, with optional message.
 */
package no.zenlara.foundation.docview.xmltransformer;

import java.io.IOException;

public class XmlTransformerException extends IOException {
	public XmlTransformerException() {
		super();
	}
	public XmlTransformerException(String message) {
		super(message);
	}
}
