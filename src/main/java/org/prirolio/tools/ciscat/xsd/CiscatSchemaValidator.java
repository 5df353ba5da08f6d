package org.prirolio.tools.ciscat.xsd;

import gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates a benchmark document against the program's validator schema for its kind and keeps
 * the errors found. With stopOnErrors the first error ends the validation.
 */
public class CiscatSchemaValidator {
	/** The structure of a SCAP 1.2 collection; the factory's validator schema only checks its root. */
	private static final String COLLECTION_SCHEMA = "/org/prirolio/tools/ciscat/xsd/data-stream-collection-1.2.xsd";

	private final boolean stopOnErrors;
	private final ArrayList validationErrors = new ArrayList();

	public CiscatSchemaValidator(boolean stopOnErrors) {
		this.stopOnErrors = stopOnErrors;
	}

	public ArrayList getValidationErrors() {
		return validationErrors;
	}

	public int validateDatastreamCollection(DataStreamCollectionDocument collection) {
		return validate(new StreamSource(collection.newInputStream()), COLLECTION_SCHEMA);
	}

	/** Validates the node against the class-path schema; returns the number of errors. */
	public int validate(Node node, String schemaResource) {
		return validate(new DOMSource(node), schemaResource);
	}

	private int validate(Source source, String schemaResource) {
		try {
			Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(CiscatSchemaValidator.class.getResource(schemaResource)).newValidator();
			validator.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					record(e);
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					record(e);
				}
			});
			validator.validate(source);
		} catch (SAXException e) {
			if (validationErrors.isEmpty()) {
				validationErrors.add(e.getMessage());
			}
		} catch (IOException e) {
			validationErrors.add(e.getMessage());
		}
		return validationErrors.size();
	}

	private void record(SAXParseException e) throws SAXException {
		validationErrors.add(e.getMessage());
		if (stopOnErrors) {
			throw e;
		}
	}
}
