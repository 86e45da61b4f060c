/*
 * Pins the plain string and HTTP helpers: the email, username and password checks the forms use,
 * the upper-case MD5 form in which passwords are sent, and how a response is classed as JSON or as
 * a file stream, with the file name taken from Content-Disposition.
 */
package com.lanvero.ereader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/** The rules the account screens and the download/login answers rest on. */
public class UtilsRulesTest {

	@Test
	public void accountFormChecks() {
		assertTrue(StringUtils.checkEmail("reader@mail.example"));
		assertFalse(StringUtils.checkEmail("reader@mail"));
		assertFalse(StringUtils.checkEmail("reader mail.example"));
		assertTrue(StringUtils.checkLoginUsername("reader@mail.example"));
		assertTrue(StringUtils.checkLoginUsername("reader_1"));
		assertFalse(StringUtils.checkLoginUsername("r1"));
		assertTrue(StringUtils.checkPassword("secret1"));
		assertFalse(StringUtils.checkPassword("12345"));
		assertFalse(StringUtils.checkPassword(""));
		// The MD5 of "123456" in upper-case hex, the same form the server's accounts store.
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", StringUtils.md5("123456").toUpperCase());
	}

	@Test
	public void jsonAnswerVersusFileStream() throws Exception {
		HttpResponse json = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// The body begins with a byte order mark and ends with a newline; formater removes both,
		// as the assertion below shows.
		StringEntity body = new StringEntity("\uFEFF{\"state\":\"error\",\"info\":\"001\"}\n", "UTF-8");
		body.setContentType("application/json;charset=UTF-8");
		json.setEntity(body);
		// A JSON content type classes the response as "json", and the entity must still be
		// readable afterwards.
		assertEquals("json", HttpUtils.jsonOrstream(json));
		// the entity is still there to read
		assertEquals("{\"state\":\"error\",\"info\":\"001\"}",
				HttpUtils.formater(EntityUtils.toString(json.getEntity(), "UTF-8")));

		HttpResponse file = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		ByteArrayEntity bytes = new ByteArrayEntity(new byte[] { 'X', 'H', 'E', '1' });
		bytes.setContentType("application/octet-stream");
		file.setEntity(bytes);
		assertEquals("stream", HttpUtils.jsonOrstream(file));
		// With no Content-Disposition header there is no file name, yet the response is still a
		// stream.
		assertNull(HttpUtils.getFileName(file));
		file.setHeader("Content-Disposition", "attachment; filename=\"E_Reader_2.apk\"");
		// Adding the header leaves the class as "stream", and the name comes back without its
		// quotes.
		assertEquals("stream", HttpUtils.jsonOrstream(file));
		assertEquals("E_Reader_2.apk", HttpUtils.getFileName(file));
	}
}
