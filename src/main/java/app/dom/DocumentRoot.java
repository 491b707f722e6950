/*
 * Root DOM document that adds accessors for its head, body and title elements.
 */
package app.dom;

import org.w3c.dom.Document;

public interface DocumentRoot extends Document, DocumentFeature
{
	XmlElement getHead();

	XmlGroup getBody();

	XmlElement getTitle();
}
