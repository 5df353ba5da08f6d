/*
 * Checks XML Signature elements with the JDK's XML digital signature API. isSigned only counts the
 * Signature elements in the signature namespace. isSignatureValid unmarshals each one, registers
 * the document's id attributes so "#id" references resolve, and validates the signature with a key
 * taken from its own KeyInfo by the nested selector. Any exception counts as invalid.
 */
package org.prirolio.tools.ciscat.core;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tells whether a content document carries an XML signature and whether that signature is valid
 * for the key or certificate it carries.
 */
public final class SignatureChecker {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.impl");

	private SignatureChecker() {
	}

	private static NodeList signatures(Document document) {
		return document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
	}

	public static boolean isSigned(Document document) {
		return signatures(document).getLength() > 0;
	}

	/** True when every signature of the document validates. */
	public static boolean isSignatureValid(Document document) {
		NodeList list = signatures(document);
		try {
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			for (int i = 0; i < list.getLength(); i++) {
				// Each signature gets its own context, built from the key selector and its
				// Signature element.
				DOMValidateContext context = new DOMValidateContext(new KeyInfoSelector(), list.item(i));
				// Ids are registered across the whole document, because a reference may point
				// anywhere in it; without this, "#id" references may not resolve.
				markIds(document.getDocumentElement(), context);
				// The first signature that fails validation ends the check with false.
				if (!factory.unmarshalXMLSignature(context).validate(context)) {
					return false;
				}
			}
			// A document with no signatures gives false, not true.
			return list.getLength() > 0;
		} catch (Exception e) {
			log.warn("SignatureChecker -- signature could not be validated", e);
			return false;
		}
	}

	/** Lets same-document references ("#id") find the elements with an id or Id attribute. */
	private static void markIds(Element element, DOMValidateContext context) {
		// Both spellings are checked, and an element carrying both has both registered.
		for (String name : new String[] { "id", "Id" }) {
			if (element.hasAttribute(name)) {
				context.setIdAttributeNS(element, null, name);
			}
		}
		// Walks only element children, depth first, so every element in the tree is visited once.
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				markIds((Element) n, context);
			}
		}
	}

	/** The public key of the signature's KeyValue or X509 certificate. */
	private static final class KeyInfoSelector extends KeySelector {
		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null) {
				// The first content item that yields a key wins. Within one X509Data the loop
				// keeps overwriting, so the last certificate's key is used.
				for (Object item : keyInfo.getContent()) {
					PublicKey key = null;
					try {
						if (item instanceof KeyValue) {
							key = ((KeyValue) item).getPublicKey();
						} else if (item instanceof X509Data) {
							for (Object data : (List<?>) ((X509Data) item).getContent()) {
								if (data instanceof X509Certificate) {
									key = ((X509Certificate) data).getPublicKey();
								}
							}
						}
					} catch (KeyException e) {
						throw new KeySelectorException(e);
					}
					if (key != null) {
						final Key found = key;
						// KeySelectorResult has the single method getKey, so a lambda returning
						// the found key serves as the result.
						return () -> found;
					}
				}
			}
			// A null KeyInfo, or one with no usable key, ends here; isSignatureValid catches the
			// exception and returns false.
			throw new KeySelectorException("No key found in the signature");
		}
	}
}
