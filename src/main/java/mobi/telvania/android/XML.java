/*
 * Parses XML from a file, a URI or a string into a DOM Document. All three methods share one
 * static builder, made on first use. The builder's entity resolver turns every external entity
 * into empty content, so the parser reads no outside resource for an entity.
 */
package mobi.telvania.android;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XML {

	private static DocumentBuilder builder = null;
	
   private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	// Resolves every external entity to empty content so no outside resources are read
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	public static Document parse(File file)
			throws ParserConfigurationException, SAXException, IOException {
		if (builder == null) {
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		}
		return builder.parse(file);
	}

	/**
	 * The string is taken as a URI to fetch and parse, not as XML text; use parseString for text.
	 */
	public static Document parse(String uri)
			throws ParserConfigurationException, SAXException, IOException {
		if (builder == null) {
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		}
		return builder.parse(uri);
	}

	public static Document parseString(String content)
			throws ParserConfigurationException, SAXException, IOException {
		if (builder == null) {
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		}
		// The text is wrapped in a StringReader, so it is parsed straight from memory.
		return builder.parse(new InputSource(new StringReader(content)));
	}
}
