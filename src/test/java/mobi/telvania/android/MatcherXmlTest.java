/*
 * Checks the input validators of Matcher and the DOM parsing of XML. The validator test lists
 * accepted and rejected samples, and the parsing tests write XML into temporary files and read it
 * back through parseString, parse(File) and parse(String).
 */
package mobi.telvania.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MatcherXmlTest {

	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void matcherRules() {
		assertTrue(Matcher.isBlank(null));
		assertTrue(Matcher.isBlank(" \t"));
		assertTrue(Matcher.isEmail("a.b@example.com"));
		assertFalse(Matcher.isEmail("a.b@"));
		assertTrue(Matcher.isMobile("13800000000"));
		// A mobile number is rejected when it starts with 2, and when it has ten digits instead of
		// eleven.
		assertFalse(Matcher.isMobile("23800000000"));
		assertFalse(Matcher.isMobile("1380000000"));
		assertTrue(Matcher.isPhone("010-12345678"));
		// A space or a bar in place of the dash makes the phone number invalid.
		assertFalse(Matcher.isPhone("010 12345678"));
		assertFalse(Matcher.isPhone("0755|8888"));
		assertTrue(Matcher.isPostCode("100000"));
		assertFalse(Matcher.isPostCode("10000a"));
		// The boolean argument decides whether blank input counts as a valid post code.
		assertTrue(Matcher.isPostCode(" ", true));
		assertFalse(Matcher.isPostCode(" ", false));
	}

	@Test
	public void parseStringReadsTheTextAndBlanksExternalEntities() throws Exception {
		File secret = folder.newFile("secret.txt");
		Files.write(secret.toPath(), "secret".getBytes("UTF-8"));
		// The DOCTYPE declares an external entity naming the temporary file; the note must come
		// back empty, so the file's text never enters the document, while the ordinary title still
		// parses.
		Document doc = XML.parseString("<?xml version=\"1.0\"?><!DOCTYPE album [<!ENTITY secret SYSTEM \""
				+ secret.toURI() + "\">]><album><title>旅行</title><note>&secret;</note></album>");
		assertEquals("旅行", doc.getElementsByTagName("title").item(0).getTextContent());
		assertEquals("", doc.getElementsByTagName("note").item(0).getTextContent());
	}

	@Test
	public void parseReadsAFileAndAUri() throws Exception {
		File file = folder.newFile("album.xml");
		Files.write(file.toPath(), "<album><title>春节</title></album>".getBytes("UTF-8"));
		assertEquals("春节", XML.parse(file).getDocumentElement().getTextContent());
		// The same file, read through its file: URI string, must give the same root text.
		assertEquals("春节", XML.parse(file.toURI().toString()).getDocumentElement().getTextContent());
	}
}
